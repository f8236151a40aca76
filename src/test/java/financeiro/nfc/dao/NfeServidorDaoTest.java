/*
 * Saves an NF-e through NfeServidorDao.salvarDadosServidor in a throwaway database. The emitter
 * data is set in tbl_dadosdaempresa, read into ListDadosEmitente and attached to NfeSalvarDados.
 * The test then checks that tbl_nfelist got the emitter's CNPJ, company name and city.
 */
package financeiro.nfc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import financeiro.BancoDeTeste;
import financeiro.nfc.model.NfeSalvarDados;

import fiscal.nfe.ListDadosEmitente;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** NF-e gravada no servidor (salvarDadosServidor) num banco migrado. */
class NfeServidorDaoTest {

    @Test
    void salvarNotaGravaCnpjERazaoSocialDoEmitente() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("nfe_servidor");
        try {
            banco.executar("UPDATE tbl_dadosdaempresa SET razaosocial = 'LOJA EXEMPLO LTDA', "
                    + "fantasia = 'LOJA EXEMPLO', cnpj = '11222333000181', cidade = 'CAMPINAS', uf = 'SP'");
            banco.usarNoPrograma();
            NfeSalvarDados dados = new NfeSalvarDados();
            // serie and numero are the only keys put into the data map.
            dados.put("serie", 1);
            dados.put("numero", 10);
            try (Connection cx = banco.abrir()) {
                // The connection closes right after this line, so the save uses the emitter values
                // that dados holds from here.
                dados.setListEndereco(new ListDadosEmitente(cx));
            }

            // The returned id is the id_nfe used to find the saved row below.
            int idNfe = new NfeServidorDao().salvarDadosServidor(dados, false);

            try (Connection cx = banco.abrir();
                 ResultSet rs = cx.createStatement().executeQuery(
                         "SELECT cnpj, razaosocial, municipioe FROM tbl_nfelist WHERE id_nfe = " + idNfe)) {
                assertTrue(rs.next());
                assertEquals("11222333000181", rs.getString("cnpj"));
                assertEquals("LOJA EXEMPLO LTDA", rs.getString("razaosocial"));
                // The company's cidade is stored in the municipioe column.
                assertEquals("CAMPINAS", rs.getString("municipioe"));
            }
        } finally {
            banco.apagar();
        }
    }
}
