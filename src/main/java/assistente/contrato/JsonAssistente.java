/*
 * Builds the configured Jackson mapper for the assistant contract; each call to criar returns an
 * instance that shares no settings with any other.
 */
package assistente.contrato;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * O ObjectMapper do contrato do assistente: datas em ISO-8601 ("2024-05-31"), números decimais
 * como BigDecimal, sem perder centavos, e campos desconhecidos recusados.
 */
public final class JsonAssistente {

    private JsonAssistente() {
    }

    /** Um mapper novo a cada chamada, para que quem o ajusta não mude o dos outros. */
    public static ObjectMapper criar() {
        return JsonMapper.builder()
                .addModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
    }
}
