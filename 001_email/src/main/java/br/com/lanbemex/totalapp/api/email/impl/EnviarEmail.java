package br.com.lanbemex.totalapp.api.email.impl;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.activation.MimeType;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Data;

/**
 * Classe de envio de e-mails
 * 
 * <pre>
 * <b>Todo o processo adotado está padronizado a seguir:</b>
 *  : Processo de envio de e-mail com múltiplos anexos e CC
 * 1) Configurando o Encode = UTF-8
 *  : Padrão de Encode definido como UTF-8
 * 2) Configurando o servidor de envio de e-mail
 *  : smtpHost            - Endereço SMTP
 *  : smtpPort            - Porta SMTP
 *  : authType            - Método de autenticação
 *  : smtpUser            - Usuário SMTP
 *  : smtpPassword        - Senha do usuário SMTP
 * 3) Configurando o e-mail remetente, destinatário, cópia e assunto
 *  : emailFrom           - E-mail remetente
 *  : emailTo             - Para quem deve ser enviado o e-mail
 *  : emailToCO           - Para quem deve ser enviado o e-mail como cópia oculta
 *  : emailCopy           - Para quem deve ser enviada uma cópia do e-mail
 *  : subject             - Assunto do e-mail
 * 4) Adicionando os anexos
 *  : Os anexos podem ser adicionados assim (a) arquivo, (b) por caminho do disco, (c) bytes com MimeType
 * 5) Adicionando o texto do e-Mail
 *  : text                - Texto do email
 * 6) Enviando o e-Mail com um texto qualquer e anexo(s)
 *  : Os e-mails podem ser enviados assim (a) padrão, (b) conforme TypeContentEmail
 * </pre>
 */
@Data
public class EnviarEmail {

	private static final String ENCODE_UTF_8 = "UTF-8";

	Logger log = LoggerFactory.getLogger(this.getClass());

	private String smtpHost;
	private String smtpUser;
	private String smtpPassword;
	private String smtpPort;

	private String emailFrom;
	private String emailTo;
	private String emailToCO;
	private List<String> emailCopy = new ArrayList<>();

	private String localhost; // mail.smtp.localhost

	private Boolean auth;
	private AuthType authType;

	private String subject;
	private String text;

	private Map<String, ByteArrayOutputStream> anexosBytes;
	private Map<String, File> anexosFile;
	private Map<String, String> anexosArquivos;
	private Map<String, MimeType> mimeTypes;

	/**
	 * Fields start as empty strings because getProperties puts smtpHost, smtpPort and localhost
	 * into a Properties map, which rejects null values, and getArrayEnderecoEmail calls contains
	 * on emailTo. By default auth is true and the mode is STARTTLS.
	 */
	public EnviarEmail() { // Sem isso ocorre um erro quando a variável é do tipo String e não é inicializada
		smtpHost = "";
		smtpUser = "";
		smtpPassword = "";
		smtpPort = "";

		emailFrom = "";
		localhost = "";
		auth = true;
		authType = AuthType.TLS;
		emailTo = "";
		emailToCO = "";
	}
	
	/**
	 * Remove valores null do array de string
	 * @param a
	 * @return String[]
	 */
	public String[] removeNull(String[] a) {
		List<String> aux = new ArrayList<String>();
		for(String s : a) { 
			// Drops blank entries and the literal text "null". Entries are not trimmed, so
			// "a@x;;null; b@x" gives ["a@x", " b@x"].
			if(!StringUtils.isBlank(s) && !s.equals("null")) {
				aux.add(s); 
			}
		}
		return aux.toArray(new String[0]);
	}

	/**
	 * Envia uma msg com um anexo e/ou vários
	 * Anexo: bytes, File ou caminho do disco
	 * Texto: Padrão
	 */
	public void enviar() throws SendFailedException { enviar(null); }
	
	/**
	 * Envia uma msg com um anexo e/ou vários
	 * Anexo: bytes, File ou caminho do disco
	 * Texto: Diferentes opções é TypeContentEmail
	 */
	public void enviar(TypeContentEmail type) throws SendFailedException {
		try {
			Session session = Session.getInstance(getProperties(), null);
			MimeMessage message = new MimeMessage(session);

			// Adiciona o remetente
			message.setFrom(new InternetAddress(this.emailFrom));

			// Adiciona os destinatários
			message.setRecipients(Message.RecipientType.TO, getInternetAddress(removeNull(getArrayEnderecoEmail(this.emailTo))));
			
			//Adiciona o destinatário com cópia oculta
			if(!StringUtils.isBlank(this.emailToCO)) { 
				message.setRecipients(Message.RecipientType.BCC, getInternetAddress(removeNull(getArrayEnderecoEmail(this.emailToCO))));
			}

			// Adiciona as cópias
			InternetAddress[] copyAddress = getInternetAddress(this.emailCopy.toArray(new String[this.emailCopy.size()]));
			if (copyAddress.length > 0) {
				message.setRecipients(Message.RecipientType.CC, copyAddress);
			}

			// Adiciona o assunto da mensagem
			message.setSubject(this.subject, ENCODE_UTF_8);

			// Adiciona o conteúdo da mensagem
			Multipart multipart = new MimeMultipart();
			// With no type, the text is sent as UTF-8 plain text. With a type, the content type
			// comes from the enum, also in UTF-8.
			multipart.addBodyPart(type == null ? getMimeBodyPart() : getMimeBodyPart(type));
			message.setContent(multipart);

			// Adiciona os anexos
			adicionarAnexos(multipart);

			// Inicia a conexão com o servidor
			try (Transport t = session.getTransport(this.authType.equals(AuthType.SMTPS) ? "smtps" : "smtp")) {
				if (this.auth) {
					t.connect(this.smtpUser, this.smtpPassword);
				} else {
					t.connect();
				}
				// Sends to the TO, CC and BCC addresses together.
				t.sendMessage(message, message.getAllRecipients());
			}

		} catch (Exception e) {
			// Any failure, such as a bad address, a missing attachment file or a refused
			// connection, is wrapped here with its message text.
			throw new SendFailedException("Ocorreu um erro no envio do email (" + e.getMessage() + ")", e);
		}
	}
	
	/**
	 * Testa comunicação com servidor de email
	 * @return boolean
	 * @throws Exception
	 */
	public boolean testConfiguration() throws Exception {
		Session session = Session.getInstance(getProperties(), null);
	    Transport t = session.getTransport(this.authType.equals(AuthType.SMTPS) ? "smtps" : "smtp");
	    if(this.auth) {
	        t.connect(this.smtpUser, this.smtpPassword);
	    } else {
	    	t.connect();
	    }
	    t.close();
		return true;
	}

	/**
	 * Retorna o e-mail(s)
	 */
	private String[] getArrayEnderecoEmail(String emailValue) {
		String[] arrayEmail = new String[0];

		// "a@x;b@x" splits into two entries. Trailing empties are dropped, so "a@x;" gives
		// ["a@x"]. A blank value without ";" gives an empty array.
		if (emailValue.contains(";")) { // Mais que um e-maiol
			arrayEmail = emailValue.split(";");
		} else if (!StringUtils.isBlank(emailValue)) { // Apenas um e-maiol
			arrayEmail = new String[] { emailValue };
		}

		return arrayEmail;
	}

	// region Formas de como os anexos podem serem repassados
	/**
	 * Adiciona anexo
	 * @param nome
	 * @param anexo
	 * @param mimeType
	 */
	public void addAnexo(String nome, ByteArrayOutputStream anexo, MimeType mimeType) {
		// The name is the key in both maps and also the attachment file name. Adding the same name
		// again replaces both entries. A MimeType must be given, because its toString is read at
		// send time.
		if (this.anexosBytes == null)
			this.anexosBytes = new HashMap<>();
		if (this.mimeTypes == null)
			this.mimeTypes = new HashMap<>();

		this.anexosBytes.put(nome, anexo);
		this.mimeTypes.put(nome, mimeType);
	}

	/**
	 * Adiciona anexo
	 * @param nome
	 * @param anexo
	 */
	public void addAnexo(String nome, String anexo) {
		if (this.anexosArquivos == null)
			this.anexosArquivos = new HashMap<>();

		// The value is a disk path that is read only when the message is sent. The name becomes
		// the attachment file name.
		this.anexosArquivos.put(nome, anexo);
	}

	/**
	 * Adiciona anexo
	 * @param nome
	 * @param anexo
	 */
	public void addAnexo(String nome, File anexo) {
		if (this.anexosFile == null)
			this.anexosFile = new HashMap<>();

		// The name is only a map key. attachFile takes the file name from the File itself.
		this.anexosFile.put(nome, anexo);
	}
	// endregion

	/**
	 * Gera o conteúdo da msg baseado no campo texto
	 * @return MimeBodyPart
	 * @throws MessagingException
	 */
	private BodyPart getMimeBodyPart() throws MessagingException {
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(this.text, ENCODE_UTF_8);
		return messageBodyPart;
	}

	/**
	 * Gera o conteúdo da msg baseado no campo texto e no tipo de conteúdo
	 * @param type
	 * @return MimeBodyPart
	 * @throws MessagingException
	 */
	private BodyPart getMimeBodyPart(TypeContentEmail type) throws MessagingException {
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent(this.text, type.valor + "; charset=" + ENCODE_UTF_8);
		return messageBodyPart;
	}

	/**
	 * Retorna o endereço da Internet
	 * @param address
	 * @return InternetAddress[]
	 * @throws AddressException
	 */
	private InternetAddress[] getInternetAddress(String[] address) throws AddressException {
		InternetAddress[] toAddress = new InternetAddress[address.length];
		for (int i = 0; i < address.length; i++) {
			toAddress[i] = new InternetAddress(address[i]);
		}
		return toAddress;
	}

	/**
	 * Retorna o objeto Properties configurado conforme o informado na interface
	 * @return Properties
	 */
	private Properties getProperties() {
		// A new object for each session, with the system properties as defaults. Keys set here do
		// not reach other sessions.
		Properties props = new Properties(System.getProperties());

		props.put("mail.smtp.host", this.smtpHost);

		// The default "" is written too. Only null skips setting the HELO name.
		if (this.localhost != null)
			props.put("mail.smtp.localhost", this.localhost); // sends HELO smtpLocalhost

		if (this.auth) {
			props.setProperty("mail.smtp.user", this.smtpUser);
		}

		// TLS upgrades the connection with STARTTLS. SSL opens an implicit TLS socket on smtpPort.
		// SMTPS relies on the "smtps" transport, which reads the mail.smtps keys.
		if (this.authType.equals(AuthType.TLS)) { // TLS
			props.setProperty("mail.smtp.starttls.enable", "true");
		} else if (this.authType.equals(AuthType.SSL)) { // SSL
			props.put("mail.smtp.socketFactory.port", this.smtpPort);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		} else if (this.authType.equals(AuthType.SMTPS)) { // SMTPS
			props.put("mail.smtps.host", this.smtpHost);
			props.put("mail.smtps.port", this.smtpPort);
			props.setProperty("mail.smtps.ssl.checkserveridentity", "true");
			props.setProperty("mail.smtps.quitwait", "false");
		} else if (this.authType.equals(AuthType.NONE)) {
			// NONE enables STARTTLS without requiring it, so the connection is upgraded only when
			// the server offers it.
			props.setProperty("mail.smtp.starttls.enable", "true");
			props.setProperty("mail.smtp.starttls.required", "false");
			props.setProperty("mail.smtp.ssl.enable", "false");
		}

		props.setProperty("mail.smtp.auth", this.auth.toString());
		props.setProperty("mail.smtp.port", this.smtpPort);
		return props;
	}

	/**
	 * Adiciona o(s) anexo(s) ao Multpart
	 * @throws MessagingException
	 * @throws IOException
	 */
	private void adicionarAnexos(Multipart multipart) throws MessagingException, IOException {
		anexarArquivosBytes(multipart);
		anexarArquivosFile(multipart);
		anexarArquivos(multipart);
	}

	/**
	 * Adiciona o(s) anexo(s) no formato ByteArrayOutputStream
	 * @param multipart
	 * @throws MessagingException
	 * @throws IOException
	 */
	private void anexarArquivosBytes(Multipart multipart) throws MessagingException, IOException {
		if (this.anexosBytes != null) {
			// Iteration follows HashMap order, so attachments within one kind are not kept in
			// insertion order.
			for (Map.Entry<String, ByteArrayOutputStream> anexo : this.anexosBytes.entrySet()) {
				BodyPart bodyPart = new MimeBodyPart();

				MimeType mimeType = this.mimeTypes.get(anexo.getKey());
				// The bytes are copied here, so anything written to the stream before enviar is
				// included.
				DataSource bds = new ByteArrayDataSource(new ByteArrayInputStream(anexo.getValue().toByteArray()), mimeType.toString());

				bodyPart.setDataHandler(new DataHandler(bds));
				bodyPart.setFileName(anexo.getKey());

				multipart.addBodyPart(bodyPart);
			}
		}
	}

	/**
	 * Adiciona o(s) anexo(s) no formato File
	 * @param multipart
	 * @throws MessagingException
	 * @throws IOException
	 */
	private void anexarArquivosFile(Multipart multipart) throws MessagingException, IOException {
		if (this.anexosFile != null) {
			for (Map.Entry<String, File> anexo : this.anexosFile.entrySet()) {
				MimeBodyPart bodyPart = new MimeBodyPart();
				bodyPart.attachFile(anexo.getValue());
				multipart.addBodyPart(bodyPart);
			}
		}
	}

	/**
	 * Adiciona o(s) anexo(s) no formato EndereçoFisico
	 * @param multipart
	 * @throws MessagingException
	 */
	private void anexarArquivos(Multipart multipart) throws MessagingException {
		if (this.anexosArquivos != null) {
			for (Map.Entry<String, String> anexo : this.anexosArquivos.entrySet()) {
				BodyPart bodyPart = new MimeBodyPart();
				DataSource bds = new FileDataSource(anexo.getValue());

				bodyPart.setDataHandler(new DataHandler(bds));
				bodyPart.setFileName(anexo.getKey());

				multipart.addBodyPart(bodyPart);
			}
		}
	}

	// region Tipo de autorização
	public enum AuthType {
		TLS, SSL, SMTPS, NONE
	}
	// endregion
}
