package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.FeedbackDao;
import administrativo.atualizacaoAgendada.endpoint.FeedbackEndpoint;
import administrativo.atualizacaoAgendada.objetos.FeedbackObjeto;

import norvotor.ui.metodos.Datas;

import core.model.AppContext;

/**
 * Builds one FeedbackObjeto per call and sends it with the current token. Every failure becomes a
 * false return and is never thrown to the caller.
 */
public class FeedbackService {

    private final FeedbackDao feedbackDao = new FeedbackDao();

    /**
     * Envia feedback operacional para a API.
     *
     * @param backupOK true quando a etapa de backup foi concluida com sucesso.
     * @return true quando o envio foi concluido sem erro.
     */
    public boolean enviarFeedback(boolean backupOK) {
        try {
            /*
             * Se o token nao foi carregado corretamente, nao faz sentido
             * tentar chamar a API.
             */
            if (AdministrativoContext.token == null
                    || AdministrativoContext.token.isBlank()
                    || "SEM TOKEN".equals(AdministrativoContext.token)) {

                System.err.println("ERRO FEEDBACK: token indisponivel");
                return false;
            }

            /*
             * A data de validacao vem em dd/MM/yyyy e e enviada como yyyy-MM-dd.
             */
            String validade = "2100-01-01";

            // The length check keeps the substring calls in range. Shorter or null values keep the
            // default date, and characters after the tenth are ignored.
            if (AdministrativoContext.infDataValidacao != null
                    && AdministrativoContext.infDataValidacao.length() >= 10) {

                // Only positions are read and the separators are never checked, so "25/12/2030"
                // becomes "2030-12-25".
                validade = AdministrativoContext.infDataValidacao.substring(6, 10)
                        + "-"
                        + AdministrativoContext.infDataValidacao.substring(3, 5)
                        + "-"
                        + AdministrativoContext.infDataValidacao.substring(0, 2);
            }

            // This default stays when the lookup returns null or when the lookup or parse throws
            // below.
            String validadeCertificado = "1985-01-01";

            /*
             * Certificado digital e opcional aqui. Se nao tiver certificado ou a
             * data estiver invalida, mantemos a data padrao e nao quebramos o envio.
             */
            try {
                String infoCert = feedbackDao.buscarValidacaoCertificado();

                if (infoCert != null) {
                    validadeCertificado = Datas.dataBanco(
                            Datas.getDataViewV()
                                    .parse(infoCert)
                    );
                }

            } catch (Exception ignored) {
                // Certificado nao e obrigatorio para o feedback continuar funcionando.
            }

            /*
             * Usa a versao completa do sistema quando disponivel; caso contrario,
             * a versao numerica do contexto administrativo.
             */
            FeedbackObjeto feedbackObj = new FeedbackObjeto();

            feedbackObj.setIdsistema(AdministrativoContext.idSistema);

            String versaoCompleta = AppContext.versaoSistema;

            // A trimmed full version string is preferred. When it is null or blank, the numeric
            // AdministrativoContext.versao is sent as text.
            feedbackObj.setVersaosistema(
                    versaoCompleta != null && !versaoCompleta.isBlank()
                            ? versaoCompleta.trim()
                            : String.valueOf(AdministrativoContext.versao)
            );

            feedbackObj.setValidsistema(validade);
            feedbackObj.setValidcertificado(validadeCertificado);
            feedbackObj.setBackup(backupOK);

            // This lookup is outside the inner try, so a failure here aborts the whole send and
            // returns false.
            feedbackObj.setLogAcesso(feedbackDao.buscarUltimosLogAcesso());

            FeedbackEndpoint feedbackEndpoint =
                    new FeedbackEndpoint();

            feedbackEndpoint.enviarFeedback(
                    feedbackObj,
                    AdministrativoContext.token
            );

            // True only means the endpoint call returned without throwing. No response content is
            // checked here.
            return true;

        } catch (Exception e) {
            /*
             * Nao lanca exception: a falha no feedback apenas retorna false.
             */
            System.err.println("ERRO FEEDBACK: " + e.getMessage());

            return false;
        }
    }
}
