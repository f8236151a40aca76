package financeiro.extrairnfe.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;
import financeiro.extrairnfe.model.EmailConfiguracaoModel;

import org.junit.jupiter.api.Test;

/** Na primeira abertura a tela recebe os endereços como texto vazio, que ela apara ao salvar e ao enviar. */
class ExportaNfeDAOTest {

    @Test
    void primeiraLeituraDoEmailDaEnderecosVazios() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("exporta_nfe_email");
        try {
            banco.usarNoPrograma();

            EmailConfiguracaoModel email = new ExportaNfeDAO().carregarEmail();

            assertEquals("", email.getEmailContador());
            assertEquals("", email.getEmailCopia());
        } finally {
            banco.apagar();
        }
    }
}
