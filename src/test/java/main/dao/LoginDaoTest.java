package main.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import conexao.DatabaseSettings;

import core.permissao.Modulos;

import financeiro.BancoDeTeste;

import org.junit.jupiter.api.Test;

import welvivio.WelvivioContext;

/** O id do sistema lido no login chega ao módulo multiloja, que grava a outbox com ele. */
class LoginDaoTest {

    @Test
    void prazoValidacaoPassaOIdDoSistemaAoMultiloja() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("login_multiloja");
        String[] anterior = {DatabaseSettings.getIpServidor(), DatabaseSettings.getPorta(),
                DatabaseSettings.getDataBase(), DatabaseSettings.getUser(), DatabaseSettings.getSenha()};
        boolean ativoAnterior = Modulos.isSISTEMAATIVO();
        try {
            banco.executar("INSERT INTO inf_versao (id_versao, versao, informacao, obs) "
                    + "VALUES (1240, 1, '01012026123456', 'chave do sistema')");
            DatabaseSettings.configurar("localhost", "15432", "login_multiloja_" + ProcessHandle.current().pid(),
                    "postgres", "SENHA_BANCO_LOCAL");
            Modulos.setSISTEMAATIVO(true);
            WelvivioContext.idSistema = "";

            new LoginDao().prazoValidacao(true);

            assertEquals("01012026123456", WelvivioContext.idSistema);
        } finally {
            DatabaseSettings.configurar(anterior[0], anterior[1], anterior[2], anterior[3], anterior[4]);
            Modulos.setSISTEMAATIVO(ativoAnterior);
            banco.apagar();
        }
    }
}
