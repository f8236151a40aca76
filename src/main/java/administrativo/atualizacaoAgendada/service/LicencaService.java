/*
 * Checks the remote service for a pending license and, when one arrives, applies it locally and
 * asks the service to remove it. The token and system id come from AdministrativoContext and are
 * logged only in masked form. The result is false when there is no usable token or any step
 * throws. It is true otherwise, including when no license is pending.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.LicencaDao;
import administrativo.atualizacaoAgendada.endpoint.LicencaEndpoint;

public class LicencaService {

    private final LicencaDao dao;
    private final LicencaEndpoint endpoint;

    public LicencaService() {
        this(new LicencaDao(), new LicencaEndpoint());
    }

    LicencaService(LicencaDao dao, LicencaEndpoint endpoint) {
        this.dao = dao;
        this.endpoint = endpoint;
    }

    public boolean processarLicenca() {
        try {
            String token = AdministrativoContext.token;
            String idSistema = AdministrativoContext.idSistema;
            System.out.println("[LicencaService] Processando licenca. idSistema="
                    + mascarar(idSistema) + ", tokenPreenchido=" + tokenPreenchido(token));

            // Only null and the literal "SEM TOKEN" stop here, and in that case the remote call is
            // skipped entirely.
            if (token == null || "SEM TOKEN".equals(token)) {
                System.out.println("[LicencaService] Sem token valido; consulta de licenca nao sera feita.");
                return false;
            }

            String licenca = endpoint.getLicenca(token, idSistema);
            System.out.println("[LicencaService] Retorno da licenca recebido. tamanho=" + tamanho(licenca)
                    + ", final=" + ultimosDigitos(licenca, 4));
            // Any reply longer than 8 characters is applied. A null, empty or shorter reply is
            // treated as nothing pending.
            if (licenca != null && licenca.length() > 8) {
                System.out.println("[LicencaService] Licenca valida recebida; aplicando localmente.");
                // These four steps run in this order and none is undone here. For example, if
                // removerLicenca throws, the validation and version change already written stay in
                // place and the method returns false.
                dao.inserirValidacao(licenca);
                dao.ativarVersao1240();
                endpoint.removerLicenca(token, idSistema);
                dao.ativarModuloPrincipal();
                System.out.println("[LicencaService] Licenca aplicada localmente e removida do CRM.");
            } else {
                System.out.println("[LicencaService] Nenhuma licenca valida pendente para aplicar.");
            }
            return true;
        } catch (Exception e) {
            System.err.println("[LicencaService] Erro ao processar licenca: " + mensagem(e));
            return false;
        }
    }

    private boolean tokenPreenchido(String token) {
        return token != null && !token.isBlank() && !"SEM TOKEN".equals(token);
    }

    /**
     * Shows at most the last four characters: "12345678" becomes "****5678", while any value of
     * four or fewer characters becomes just "****".
     */
    private String mascarar(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        if (valor.length() <= 4) {
            return "****";
        }
        return "****" + valor.substring(valor.length() - 4);
    }

    private int tamanho(String valor) {
        return valor == null ? 0 : valor.length();
    }

    /**
     * Unlike mascarar, a short value is shown whole after the prefix, so "ab" with 4 gives
     * "****ab".
     */
    private String ultimosDigitos(String valor, int quantidade) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        int inicio = Math.max(0, valor.length() - quantidade);
        return "****" + valor.substring(inicio);
    }

    /**
     * When the message is null or blank, falls back to the exception's simple class name, for
     * example "IllegalStateException sem mensagem".
     */
    private String mensagem(Exception e) {
        if (e == null) return "erro desconhecido";
        String message = e.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        return e.getClass().getSimpleName() + " sem mensagem";
    }
}
