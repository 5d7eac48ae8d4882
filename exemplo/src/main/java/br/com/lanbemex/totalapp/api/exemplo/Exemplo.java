package br.com.lanbemex.totalapp.api.exemplo;

import br.com.lanbemex.totalapp.api.email.dto.EmailConfigDTO;
import br.com.lanbemex.totalapp.api.email.impl.EnviarEmail;
import br.com.lanbemex.totalapp.api.sms.EnviarSmsInterface;
import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsRequestDto;
import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsResponseDto;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.SendFailedException;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Exemplo de uso das duas partes:
 * 
 * <pre>
 *  email &lt;config.json&gt; [arquivo ...]
 *  sms &lt;authKey&gt; &lt;telefone&gt; &lt;mensagem&gt;
 * </pre>
 */
public class Exemplo {

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && args[0].equals("email")) {
			System.exit(email(args));
		} else if (args.length == 4 && args[0].equals("sms")) {
			System.exit(sms(args[1], args[2], args[3]));
		}
		System.err.println("Uso: email <config.json> [arquivo ...] | sms <authKey> <telefone> <mensagem>");
		System.exit(2);
	}

	private static int email(String[] args) throws Exception {
		EmailConfigDTO config = new ObjectMapper().readValue(new File(args[1]), EmailConfigDTO.class);

		EnviarEmail email = new EnviarEmail();
		email.setSmtpHost(config.getSmtp());
		email.setSmtpPort(config.getSmtpPorta());
		email.setSmtpUser(config.getSmtpUsuario());
		email.setSmtpPassword(config.getSmtpSenha());
		email.setAuth(config.isAutenticacao());
		if (config.getTipoAutenticacao() != null)
			email.setAuthType(config.getTipoAutenticacao());
		email.setEmailFrom(config.getEmailDe());
		email.setEmailTo(config.getEmailPara());
		email.setEmailToCO(config.getEmailCopiaOculta());
		email.setSubject(config.getAssunto());
		email.setText(config.getTextoEmail());

		for (int i = 2; i < args.length; i++) {
			email.addAnexo(new File(args[i]).getName(), args[i]);
		}

		try {
			email.enviar();
		} catch (SendFailedException e) {
			System.out.println(e.getMessage());
			return 1;
		}
		System.out.println("E-mail enviado para " + config.getEmailPara() + " com " + (args.length - 2) + " anexo(s)");
		return 0;
	}

	private static int sms(String authKey, String telefone, String mensagem) throws Exception {
		try (var contexto = new AnnotationConfigApplicationContext("br.com.lanbemex.totalapp.api.sms")) {
			EnvioSmsResponseDto resposta = contexto.getBean(EnviarSmsInterface.class)
					.enviarSms(new EnvioSmsRequestDto(authKey, mensagem, telefone));
			System.out.println(resposta);
			return resposta.getIsErro() ? 1 : 0;
		}
	}
}
