/*
 * Sends an SMS through Comtele's REST API: the constructor fixes the base URL, request puts
 * receivers and content in a JSON body, getJsonEntity adds the auth-key header, and the reply's
 * Success and Message fields become the response DTO. HTTP client failures come back as an error
 * result instead of being thrown.
 */
package br.com.lanbemex.totalapp.api.sms.impl;

import br.com.lanbemex.totalapp.api.sms.EnviarSmsInterface;
import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsRequestDto;
import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsResponseDto;

import com.fasterxml.jackson.databind.JsonNode;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class EnviarSmsViaComteleImpl implements EnviarSmsInterface {
    private static final Logger log = LoggerFactory.getLogger(EnviarSmsViaComteleImpl.class);
    private final RestTemplate rest;

    public EnviarSmsViaComteleImpl() {
        // The base URL is read once here; relative paths such as /v2/send are resolved against it.
        final var url = System.getProperty("comtele.url", "https://sms.comtele.com.br/api");
        this.rest = new RestTemplateBuilder().uriTemplateHandler(new DefaultUriBuilderFactory(url)).build();
    }

    @Override
    public EnvioSmsResponseDto enviarSms(final EnvioSmsRequestDto envioSmsRequestDto) throws Exception {
        return request(envioSmsRequestDto);
    }

    private EnvioSmsResponseDto request(final EnvioSmsRequestDto envioSmsRequestDto) throws Exception {
        final JSONObject body = new JSONObject()
                .appendField("Receivers", envioSmsRequestDto.getTelefone())
                .appendField("Content", envioSmsRequestDto.getMensagem());

        final var httpEntity = getJsonEntity(body, envioSmsRequestDto.getAuthKey());
        JsonNode jsonNode;
        try {
            // Any RestClientException, including one raised for a 4xx or 5xx status, becomes
            // isErro=true with the exception text instead of propagating.
            jsonNode = this.rest.postForObject("/v2/send", httpEntity, JsonNode.class);
        } catch (final RestClientException restClientException) {
            return EnvioSmsResponseDto.builder()
                                      .isErro(true)
                                      .mensagem(restClientException.getMessage())
                                      .build();
        }
        assert jsonNode != null;
        // A Success value Jackson cannot read as a boolean counts as false, so isErro ends up
        // true.
        final var isSuccess = jsonNode.get("Success").asBoolean(false);
        final var message = jsonNode.get("Message").asText("");
        return EnvioSmsResponseDto.builder()
                                  .isErro(!isSuccess)
                                  .mensagem(message)
                                  .build();
    }

    /**
     * Serializes the body to a JSON string and sets the JSON content type plus the auth-key header
     * that the service checks.
     */
    public HttpEntity<String> getJsonEntity(final JSONObject body, final String authKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("auth-key", authKey);
        return new HttpEntity<>(body.toString(), headers);
    }
}
