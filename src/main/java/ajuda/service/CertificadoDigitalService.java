/*
 * Builds the certificate-expiry warning text, using the placeholder XX/XX/XXXX when the given date
 * is null or blank and trimming it otherwise.
 */
package ajuda.service;

public class CertificadoDigitalService {

    public String dataPadrao() {
        return "XX/XX/XXXX";
    }

    public String normalizarData(final String dataInf) {
        if (dataInf == null || dataInf.isBlank()) {
            return dataPadrao();
        }
        return dataInf.trim();
    }

    public String montarMensagemVencimento(final String dataInf) {
        return "SEU CERTIFICADO DIGITAL VENCE DIA " + normalizarData(dataInf);
    }
}
