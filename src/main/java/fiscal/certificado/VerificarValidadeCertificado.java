package fiscal.certificado;

import conexao.ConexaoBD;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VerificarValidadeCertificado {

    /**
     * volatile, so a value written by this constructor is visible to other threads that read the
     * flag.
     */
    public volatile static boolean certificadoVencido;

    public VerificarValidadeCertificado() {
        
        // The constructor performs the check. Its only result is the static flag.
        try (ConexaoBD cx = new ConexaoBD()) {
            /*data de hoje*/
            Date dataHoje = new Date();
            /*formato da data usada no banco*/
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
            /*instancia calendário*/
            Calendar calendario = Calendar.getInstance();
            /*pega a validade do certificado*/
            cx.codSQL("select * from inf_versao where id_versao = 182");
            // The row is skipped when informacao equals obs. Otherwise informacao must parse as
            // dd/MM/yyyy.
            if (cx.rs.next() && !cx.rs.getString("informacao").equals(cx.rs.getString("obs"))) {
                /*passa o obj da data para date*/
                Date validCertificado = formato.parse(cx.rs.getString("informacao"));
                /*passa a data para o calendário*/
                calendario.setTime(validCertificado);
                /*reduz 15 dias*/
                calendario.add(Calendar.DAY_OF_MONTH, -15);
                 /*converte para date*/
                Date ValidMenos15Dias = calendario.getTime();

                /*data de hoje for menor que a data de validade e maior que a data menos 15 dias, certficado sera valido*/
                if ((dataHoje.compareTo(validCertificado) == -1) && (dataHoje.compareTo(ValidMenos15Dias) == 1)) {

                    // Set to false only inside the 15 days before expiry. Dates earlier than that
                    // leave the flag unchanged.
                    certificadoVencido = false;
                } /*data de hoje igual ou posterior a data de validade, certificado vencido*/ else if (dataHoje.compareTo(validCertificado) != -1) {

                    // The parsed date is midnight, so the expiry day itself already counts as
                    // expired.
                    certificadoVencido = true;
                }
            }
            

        } catch (Exception e) {
            /*falhas na leitura mantêm o estado atual*/
        }
    }
}
