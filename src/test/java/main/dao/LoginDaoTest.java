/*
 * Puts an inf_versao row with id 1240 into a temporary database, installs that database for the
 * program, turns the system-active flag on and clears WelvivioContext.idSistema. It then checks
 * that prazoValidacao(true) leaves the row's informacao value in that field.
 */
package main.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import core.permissao.Modulos;

import financeiro.BancoDeTeste;

import org.junit.jupiter.api.Test;

import welvivio.WelvivioContext;

/** O id do sistema lido no login chega ao módulo multiloja, que grava a outbox com ele. */
class LoginDaoTest {

    @Test
    void prazoValidacaoPassaOIdDoSistemaAoMultiloja() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("login_multiloja");
        // The global active flag is saved here and restored in finally, so other tests see it
        // unchanged.
        boolean ativoAnterior = Modulos.isSISTEMAATIVO();
        try {
            banco.executar("INSERT INTO inf_versao (id_versao, versao, informacao, obs) "
                    + "VALUES (1240, 1, '01012026123456', 'chave do sistema')");
            banco.usarNoPrograma();
            Modulos.setSISTEMAATIVO(true);
            // Cleared first so the assertion proves prazoValidacao wrote the value.
            WelvivioContext.idSistema = "";

            new LoginDao().prazoValidacao(true);

            assertEquals("01012026123456", WelvivioContext.idSistema);
        } finally {
            Modulos.setSISTEMAATIVO(ativoAnterior);
            banco.apagar();
        }
    }
}
