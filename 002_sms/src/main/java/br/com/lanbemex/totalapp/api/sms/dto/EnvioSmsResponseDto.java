/*
 * Result of one send: isErro is true on HTTP failure or an unsuccessful reply, with the matching
 * message text.
 */
package br.com.lanbemex.totalapp.api.sms.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class EnvioSmsResponseDto {

    Boolean isErro;
    String mensagem;
}
