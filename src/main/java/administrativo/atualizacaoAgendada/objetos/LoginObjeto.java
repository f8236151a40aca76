/*
 * A Lombok bean with both a no-argument constructor and an all-argument constructor taking
 * (username, password) in that order.
 */
package administrativo.atualizacaoAgendada.objetos;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Credenciais enviadas em JSON ao login do CRM (LoginEndpoint): o idSistema é o username.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LoginObjeto {
    private String username;
    private String password;
}
