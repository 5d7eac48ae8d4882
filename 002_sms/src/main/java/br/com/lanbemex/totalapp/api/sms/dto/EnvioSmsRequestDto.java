/*
 * Input for one SMS send, with Lombok accessors, constructors and builder; authKey goes in a
 * header, the other fields in the JSON body.
 */
package br.com.lanbemex.totalapp.api.sms.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class EnvioSmsRequestDto {

    private String authKey;
    private String mensagem;
    private String telefone;
}
