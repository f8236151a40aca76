/*
 * Emails the NF-e XML and PDF to the given recipient, plus up to three correction-letter PDFs when
 * those files exist. The subject and body come from the informacao and obs columns of the
 * inf_versao row whose id_versao is 252, loaded before the message is filled. All attachments are
 * read from a folder under C:\ named by FiscalContext.localInstalacao.
 */
package fiscal.nfe;

import ajuste.email.service.EnviarEmailService;

import conexao.ConexaoBD;

import java.io.File;

import javax.mail.MessagingException;

public class EnviarEmailNFe {
    private String assunto;
    private String corpo;
    
    /**
     * If the row is absent, an empty row is inserted and assunto and corpo stay null for this
     * send. Errors are only printed to standard error.
     */
    private void carregar() {
        ConexaoBD cx = new ConexaoBD();
        cx.codSQL("select * from inf_versao where id_versao = 252");
        try {
            if(cx.rs.next()) {
                assunto = cx.rs.getString("informacao");
                corpo = cx.rs.getString("obs");
            } else {
                cx.codSQL("insert into inf_versao (id_versao,informacao,obs) values (252,'','')");
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }
    
    public EnviarEmailNFe(String destinatario, String xml) throws MessagingException {
        carregar();
        EnviarEmailService email = new EnviarEmailService();
        email.preencher(assunto, corpo, destinatario.toLowerCase());
        email.addAnexo("C:\\"+FiscalContext.localInstalacao+"\\NFe.xml");
        email.addAnexo("C:\\"+FiscalContext.localInstalacao+"\\NFe.pdf");
        // The carta files are attached only when present, whereas NFe.xml and NFe.pdf are added
        // without a check.
        if(new File("C:\\"+FiscalContext.localInstalacao+"\\carta1.pdf").exists())
            email.addAnexo("C:\\"+FiscalContext.localInstalacao+"\\carta1.pdf");
        if(new File("C:\\"+FiscalContext.localInstalacao+"\\carta2.pdf").exists())
            email.addAnexo("C:\\"+FiscalContext.localInstalacao+"\\carta2.pdf");
        if(new File("C:\\"+FiscalContext.localInstalacao+"\\carta3.pdf").exists())
            email.addAnexo("C:\\"+FiscalContext.localInstalacao+"\\carta3.pdf");
        email.enviar();
    }
}
