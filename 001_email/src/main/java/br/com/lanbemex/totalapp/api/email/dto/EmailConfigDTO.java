package br.com.lanbemex.totalapp.api.email.dto;

import br.com.lanbemex.totalapp.api.email.impl.EnviarEmail;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.activation.MimeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Contem as configurações de acesso ao servidor SMTP
 * e as informações do email a ser enviado
 *
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailConfigDTO {

	// Configuracoes de conexao com o servidor SMTP
	private String smtp;
	private String smtpUsuario;
	private String smtpSenha;
	/**
	 * Kept as text; nothing in this class checks that the value is a number.
	 */
	private String smtpPorta;
	/**
	 * Primitive, so it stays false when the JSON omits it or the builder never sets it.
	 */
	private boolean autenticacao;
	private EnviarEmail.AuthType tipoAutenticacao;
	
	// Informacoes do email a ser enviado
	private String emailDe;
	private String emailPara;
	private String emailCopiaOculta;
	private String assunto;
	private String textoEmail;
	
	// Anexos para ser enviados, cada um com o seu tipo MIME. Fora do JSON.
	@JsonIgnore
	private Map<ByteArrayOutputStream, MimeType> anexos;
	
}
