/*
 * The constructor alone sends the mail. Its subject and body come from the PDF name, and the
 * attachment path is resolved inside the install folder.
 */
package ajuste.email.service;

import javax.mail.MessagingException;

/**
 * Envia ao cliente o PDF (Orcamento.pdf, Pedido.pdf) que a impressão salvou na pasta do sistema.
 */
public class EnviarEmailOrcamentoService {

    public EnviarEmailOrcamentoService(String email, String nomeArquivoPdf) throws MessagingException {
        // Strips a trailing .pdf in any letter case: "Pedido.PDF" becomes "Pedido".
        String titulo = nomeArquivoPdf.replaceFirst("(?i)\\.pdf$", "");
        EnviarEmailService envio = new EnviarEmailService();
        envio.preencher(titulo, "Segue em anexo o " + titulo.toLowerCase() + ".", email.toLowerCase().trim());
        envio.addAnexo(EmailSettings.resolverNoDiretorioInstalacao(nomeArquivoPdf).toString());
        envio.enviar();
    }
}
