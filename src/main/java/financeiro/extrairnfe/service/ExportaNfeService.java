/*
 * Passes the NF-e export screen's requests straight through to ExportaNfeDAO: loading the export
 * table for a date range, reading and saving the accountant e-mail settings, and storing the
 * message before it is sent. After a manual or automatic send, the DAO records the send date as
 * text in dd/MM/yyyy form. The automatic path first builds an EnviarEmailContadorService and
 * records the send only after that constructor returns.
 */
package financeiro.extrairnfe.service;

import ajuste.email.service.EnviarEmailContadorService;

import financeiro.extrairnfe.dao.ExportaNfeDAO;
import financeiro.extrairnfe.model.EmailConfiguracaoModel;
import financeiro.extrairnfe.model.ResultadoExportaNfe;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

public class ExportaNfeService {

    /**
     * Each service instance gets its own DAO, and every method in this class delegates to it.
     */
    ExportaNfeDAO dao = new ExportaNfeDAO();

    public ResultadoExportaNfe carregarTabela(LocalDate dataInicial, LocalDate dataFinal) throws Exception {
        return dao.carregarTabela(dataInicial, dataFinal);
    }
    
      public EmailConfiguracaoModel carregarEmail() throws Exception {
        return dao.carregarEmail();
    }

      public void salvarEmailConfiguracao(String emailContador, String assunto, String corpo, String emailCopia) throws Exception {
        dao.salvarEmailConfiguracao(emailContador, assunto, corpo, emailCopia);
    }

    /**
     * Despite its name, this method only stores the address, subject, body and copy address
     * through atualizarEmailParaEnvio; no message is sent here.
     */
    public void prepararEnvioEmail(String email, String assunto, String corpo, String emailCopia) throws Exception {

        dao.atualizarEmailParaEnvio(email, assunto, corpo, emailCopia);
    }

    public void finalizarEnvioManual() throws Exception {

        String formato = "dd/MM/yyyy";

        // A new SimpleDateFormat is created on each call because that class is not thread-safe;
        // the result is the day and month as two digits followed by the four-digit year.
        SimpleDateFormat formatoData = new SimpleDateFormat(formato);

        String data = formatoData.format(new Date());

        dao.registrarEnvioManual(data);
    }

    public void envioAutomatico(String arquivo, String nomeArquivo) throws Exception {
        // Only the constructor is called and the instance is discarded; if it throws, the
        // exception propagates and the send is not registered below.
        new EnviarEmailContadorService(arquivo, nomeArquivo);

        String formato = "dd/MM/yyyy";

        SimpleDateFormat formatoData = new SimpleDateFormat(formato);

        String data = formatoData.format(new Date());

        dao.registrarEnvioAutomatico(data);
    }
}
