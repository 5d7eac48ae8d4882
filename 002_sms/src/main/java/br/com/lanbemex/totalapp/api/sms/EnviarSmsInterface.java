/*
 * Contract for sending one SMS: takes recipient, text and key, and returns an error flag with a
 * message, or throws.
 */
package br.com.lanbemex.totalapp.api.sms;

import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsRequestDto;
import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsResponseDto;

public interface EnviarSmsInterface {

    EnvioSmsResponseDto enviarSms(final EnvioSmsRequestDto envioSmsRequestDto) throws Exception;

}
