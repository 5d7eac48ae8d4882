/*
 * Registers the Comtele-based sender as the Spring bean that satisfies EnviarSmsInterface wherever
 * it is injected.
 */
package br.com.lanbemex.totalapp.api.sms;

import br.com.lanbemex.totalapp.api.sms.impl.EnviarSmsViaComteleImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class EnviarSms {

    @Bean
    public EnviarSmsInterface enviarSmsInterface() {
        // Reads the comtele.url system property when constructed.
        return new EnviarSmsViaComteleImpl();
    }

}
