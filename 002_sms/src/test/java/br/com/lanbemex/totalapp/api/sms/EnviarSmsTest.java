package br.com.lanbemex.totalapp.api.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsRequestDto;
import br.com.lanbemex.totalapp.api.sms.dto.EnvioSmsResponseDto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class EnviarSmsTest {

    private HttpServer comtele;
    private String resposta;
    private String caminho;
    private String authKey;
    private String corpo;

    @BeforeEach
    void iniciarComtele() throws Exception {
        comtele = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        comtele.createContext("/", troca -> {
            caminho = troca.getRequestURI().getPath();
            authKey = troca.getRequestHeaders().getFirst("auth-key");
            corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json");
            troca.sendResponseHeaders(200, bytes.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(bytes);
            }
        });
        comtele.start();
    }

    @AfterEach
    void pararComtele() {
        comtele.stop(0);
    }

    private EnvioSmsResponseDto enviar() throws Exception {
        System.setProperty("comtele.url", "http://localhost:" + comtele.getAddress().getPort() + "/api");
        try (var contexto = new AnnotationConfigApplicationContext("br.com.lanbemex.totalapp.api.sms")) {
            return contexto.getBean(EnviarSmsInterface.class).enviarSms(new EnvioSmsRequestDto("chave", "Olá", "5511999990000"));
        }
    }

    @Test
    void enviaSmsComAuthKeyEReceiversEContent() throws Exception {
        resposta = "{\"Success\":true,\"Message\":\"enviado\"}";

        EnvioSmsResponseDto envio = enviar();

        assertFalse(envio.getIsErro());
        assertEquals("enviado", envio.getMensagem());
        assertEquals("/api/v2/send", caminho);
        assertEquals("chave", authKey);
        ObjectMapper json = new ObjectMapper();
        assertEquals(json.readTree("{\"Receivers\":\"5511999990000\",\"Content\":\"Olá\"}"), json.readTree(corpo));
    }

    @Test
    void recusaDaComteleViraErroComSuaMensagem() throws Exception {
        resposta = "{\"Success\":false,\"Message\":\"auth-key invalida\"}";

        EnvioSmsResponseDto envio = enviar();

        assertTrue(envio.getIsErro());
        assertEquals("auth-key invalida", envio.getMensagem());
    }

    @Test
    void servidorForaDoArViraErroComAMensagemDaExcecao() throws Exception {
        comtele.stop(0);

        EnvioSmsResponseDto envio = enviar();

        assertTrue(envio.getIsErro());
        assertTrue(envio.getMensagem().startsWith("I/O error on POST request"), envio.getMensagem());
    }
}
