package br.com.lanbemex.totalapp.api.email.impl;

/**
 * valor is the MIME content type passed to setContent for the message body.
 */
public enum TypeContentEmail {
	// region Valores
	TEXT_HTML("text/html");
	// endregion

	// region Atributos
	public final String valor;
	// endregion

	// region Construtor
	private TypeContentEmail(String valor) {
		this.valor = valor;
	}
	// endregion

}
