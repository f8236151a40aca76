/*
 * A Lombok bean that Jackson fills; ignoreUnknown lets it skip any other fields in the login reply
 * instead of failing.
 */
package administrativo.atualizacaoAgendada.objetos;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * Resposta do login do CRM. O token pode vir como "token" ou "jwt", como VersaoGratuitaEndpoint
 * também lê.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenObjeto {
    @JsonAlias("jwt")
    private String token;
}
