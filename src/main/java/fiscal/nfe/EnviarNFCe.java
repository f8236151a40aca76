package fiscal.nfe;

import conexao.ConexaoBD;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Servicos da NFC-e ligados ao PDV: status da SEFAZ, cancelamento de um cupom e reenvio das
 * notas emitidas em contingencia. Grava em tbl_consultapedido pela conexao recebida.
 */
public class EnviarNFCe {

    private final NfcePdvCallback callback;
    private final JFrame janela;
    private final String justificativa;
    private final ConexaoBD cx;
    private RetornoContingencia ultimoRetornoContingencia;

    /**
     * justificativa e a do cancelamento; vazia ou null, ela e pedida ao usuario na janela dada.
     */
    public EnviarNFCe(NfcePdvCallback callback, JFrame janela, String justificativa, ConexaoBD cx) {
        this.callback = callback;
        this.janela = janela;
        this.justificativa = justificativa;
        this.cx = cx;
    }

    public String consultarStatusServico() {
        return new StatusServico().verificaStatusServico(servico());
    }

    /**
     * Cancela a NFC-e da chave (recibo e o protocolo de autorizacao). Com sucesso o pedido fica
     * com status 0 e o texto comeca por "NF-e Cancelada".
     */
    public String cancelarNFCe(String recibo, String chave, String idPedido) throws Exception {
        if (FiscalContext.obterCertificado() == null) {
            return "NF-e Não foi Cancelada\nCertificado digital nao selecionado.";
        }
        String motivo = justificativa;
        if (motivo == null || motivo.isBlank()) {
            motivo = JOptionPane.showInputDialog(janela, "Justificativa do cancelamento (15 a 255 caracteres):");
        }
        if (motivo == null || motivo.trim().length() < 15 || motivo.trim().length() > 255) {
            return "NF-e Não foi Cancelada\nJustificativa deve ter mais de 15 caracteres e menos que 255";
        }
        Map<String, Object> retorno = new CancelaNfe().cancelaNfe(FiscalContext.obterCertificado(), servico(),
                chave.replaceAll("\\D", ""), recibo, motivo.trim(), FiscalContext.listDadosEmitente.getCnpj());
        String motivos = "\n" + retorno.get("motivo1") + "\n" + retorno.get("motivo2");
        if (!Boolean.TRUE.equals(retorno.get("nfeCancelada"))) {
            return "NF-e Não foi Cancelada" + motivos;
        }
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("UPDATE tbl_consultapedido SET status = 0 WHERE id_pedido = ?")) {
            ps.setInt(1, Integer.parseInt(idPedido.trim()));
            ps.executeUpdate();
        }
        return "NF-e Cancelada com sucesso" + motivos;
    }

    /**
     * Envia a NFC-e emitida em contingencia (arquivo, o XML assinado). Devolve 2 autorizada, 3
     * rejeitada, 4 duplicidade sem autorizacao, 9 sem resposta, 10 lote nao processado e 11 erro
     * local; o detalhe fica em getUltimoRetornoContingencia.
     */
    public int enviarNotasContigencia(String arquivo, String idPedido, String serie, String nota, String chave) {
        ultimoRetornoContingencia = null;
        try {
            HttpServicoNfe servico = servico();
            String nfe = arquivo.substring(arquivo.indexOf("<NFe"), arquivo.indexOf("</NFe>") + 6);
            String lote = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>" + idPedido
                    + "</idLote><indSinc>1</indSinc>" + nfe + "</enviNFe>";
            RespostaSefaz resposta = new EnviaNfe().enviaNFCe(lote, servico);
            String cStat = resposta.getInfProtCStat();
            ultimoRetornoContingencia = new RetornoContingencia(cStat != null ? cStat : resposta.getcStat(),
                    cStat != null ? resposta.getInfProtXMotivo() : resposta.getxMotivo(), null);
            if (StatusAutorizacaoNfe.autorizada(cStat)) {
                return autorizada(idPedido, resposta.getInfnProt(), resposta.getInfXmlProc());
            }
            if ("204".equals(cStat) || "539".equals(cStat)) {
                RespostaSefaz consulta = new EnviaNfe().verificaNFeChave(chave, lote, servico);
                ultimoRetornoContingencia = new RetornoContingencia(cStat, resposta.getInfProtXMotivo(), chave);
                if (consulta.size() > 0 && consulta.get(0).isAutorizado()) {
                    return autorizada(idPedido, consulta.get(0).getnProt(), consulta.get(0).getXmlProc());
                }
                atualizarStatus(idPedido, 4);
                return 4;
            }
            if (cStat != null) {
                atualizarStatus(idPedido, 6);
                return 3;
            }
            return 10;
        } catch (SefazTimeoutException | IOException e) {
            ultimoRetornoContingencia = new RetornoContingencia("", e.getMessage(), null);
            return 9;
        } catch (Exception e) {
            ultimoRetornoContingencia = new RetornoContingencia("", e.getMessage(), null);
            return 11;
        }
    }

    public RetornoContingencia getUltimoRetornoContingencia() {
        return ultimoRetornoContingencia;
    }

    private int autorizada(String idPedido, String protocolo, String xmlProc) throws Exception {
        try (PreparedStatement ps = cx.conexao_2.prepareStatement(
                "UPDATE tbl_consultapedido SET status = 1, recibo = ?, arquivo = ? WHERE id_pedido = ?")) {
            ps.setString(1, protocolo);
            ps.setString(2, xmlProc);
            ps.setInt(3, Integer.parseInt(idPedido));
            ps.executeUpdate();
        }
        callback.nfceAutorizada(Integer.parseInt(idPedido), xmlProc, cx);
        return 2;
    }

    private void atualizarStatus(String idPedido, int status) throws Exception {
        try (PreparedStatement ps = cx.conexao_2.prepareStatement("UPDATE tbl_consultapedido SET status = ? WHERE id_pedido = ?")) {
            ps.setInt(1, status);
            ps.setInt(2, Integer.parseInt(idPedido));
            ps.executeUpdate();
        }
    }

    private HttpServicoNfe servico() {
        return new HttpServicoNfe(FiscalContext.listDadosEmitente.getUf(), 1, false);
    }

    /** cStat e motivo da ultima resposta da SEFAZ no reenvio, e a chave consultada, se houve. */
    public static class RetornoContingencia {

        private final String cStat;
        private final String motivo;
        private final String chaveConsultada;

        public RetornoContingencia(String cStat, String motivo, String chaveConsultada) {
            this.cStat = cStat;
            this.motivo = motivo;
            this.chaveConsultada = chaveConsultada;
        }

        public String getCStat() {
            return cStat;
        }

        public String getMotivo() {
            return motivo;
        }

        public String getChaveConsultada() {
            return chaveConsultada;
        }
    }
}
