package br.com.lanbemex.totalapp.api.email.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.lanbemex.totalapp.api.email.dto.EmailConfigDTO;
import br.com.lanbemex.totalapp.api.email.impl.EnviarEmail.AuthType;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.activation.MimeType;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.BodyPart;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.SendFailedException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class EnviarEmailTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS }))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("usuario@localhost", "usuario", "senha"));

	private EnviarEmail email(int porta, AuthType tipo) {
		EnviarEmail email = new EnviarEmail();
		email.setSmtpHost("localhost");
		email.setSmtpPort(String.valueOf(porta));
		email.setSmtpUser("usuario");
		email.setSmtpPassword("senha");
		email.setAuthType(tipo);
		email.setEmailFrom("usuario@localhost");
		email.setEmailTo("a@localhost");
		email.setSubject("Relatório de ação");
		email.setText("Olá, segue o relatório.");
		return email;
	}

	@Test
	void enviaTextoParaTodosComAnexos(@TempDir Path pasta) throws Exception {
		EnviarEmail email = email(greenMail.getSmtp().getPort(), AuthType.TLS);
		email.setEmailTo("a@localhost;;null; b@localhost");
		email.setEmailToCO("oculto@localhost");
		email.setEmailCopy(List.of("copia@localhost"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { 1, 2, 3 });
		email.addAnexo("dados.bin", bytes, new MimeType("application/octet-stream"));
		email.addAnexo("chave", Files.writeString(pasta.resolve("arquivo.txt"), "conteúdo").toFile());
		email.addAnexo("planilha.csv", Files.writeString(pasta.resolve("caminho.csv"), "a;b").toString());

		email.enviar();

		MimeMessage[] recebidas = greenMail.getReceivedMessages();
		assertEquals(4, recebidas.length); // a, b, copia e oculto
		MimeMessage recebida = recebidas[0];
		assertArrayEquals(new InternetAddress[] { new InternetAddress("a@localhost"), new InternetAddress("b@localhost") },
				recebida.getRecipients(RecipientType.TO));
		assertEquals(new InternetAddress("copia@localhost"), recebida.getRecipients(RecipientType.CC)[0]);
		assertNull(recebida.getHeader("Bcc"));
		assertEquals("Relatório de ação", recebida.getSubject());

		MimeMultipart partes = (MimeMultipart) recebida.getContent();
		assertEquals("Olá, segue o relatório.", partes.getBodyPart(0).getContent());
		Map<String, String> anexos = new HashMap<>();
		for (int i = 1; i < partes.getCount(); i++) {
			BodyPart anexo = partes.getBodyPart(i);
			anexos.put(anexo.getFileName(), new String(anexo.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(Map.of("dados.bin", "\u0001\u0002\u0003", "arquivo.txt", "conteúdo", "planilha.csv", "a;b"), anexos);
	}

	@Test
	void enviaHtmlComAcentosSemAutenticacao() throws Exception {
		EnviarEmail email = email(greenMail.getSmtp().getPort(), AuthType.NONE);
		email.setAuth(false);
		email.setText("<b>Olá ação</b>");

		email.enviar(TypeContentEmail.TEXT_HTML);

		BodyPart corpo = ((MimeMultipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(0);
		assertTrue(corpo.isMimeType("text/html"));
		assertEquals("<b>Olá ação</b>", corpo.getContent());
	}

	@Test
	void testaConfiguracaoComLogin() throws Exception {
		EnviarEmail email = email(greenMail.getSmtp().getPort(), AuthType.TLS);
		assertTrue(email.testConfiguration());

		email.setSmtpPassword("errada");
		assertThrows(AuthenticationFailedException.class, email::testConfiguration);
	}

	private static int portaFechada() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void falhaNoEnvioViraSendFailedException() throws Exception {
		SendFailedException erro = assertThrows(SendFailedException.class, email(portaFechada(), AuthType.TLS)::enviar);
		assertTrue(erro.getMessage().startsWith("Ocorreu um erro no envio do email ("), erro.getMessage());
	}

	@Test
	void envioSslNaoLevaOEnvioSeguinteParaOutraPorta() throws Exception {
		email(greenMail.getSmtps().getPort(), AuthType.SSL).enviar();

		assertThrows(SendFailedException.class, email(portaFechada(), AuthType.TLS)::enviar);
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void enviaPorSmtpsNoHostEPortaConfigurados() throws Exception {
		email(greenMail.getSmtps().getPort(), AuthType.SMTPS).enviar();

		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void leConfiguracaoDeJsonComCampoDesconhecido() throws Exception {
		EmailConfigDTO config = new ObjectMapper().readValue(
				"{\"smtp\":\"localhost\",\"smtpPorta\":\"3465\",\"tipoAutenticacao\":\"SMTPS\",\"outro\":1}", EmailConfigDTO.class);

		assertEquals("localhost", config.getSmtp());
		assertEquals("3465", config.getSmtpPorta());
		assertEquals(AuthType.SMTPS, config.getTipoAutenticacao());
	}
}
