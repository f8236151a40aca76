/*
 * Checks lot data and the reason text before passing lot creation, adjustment and inactivation to
 * LoteQuantidadeEntradaDAO, and stamps each write with ObdeViaContext.idFunc. The create methods
 * first set the product id, then run validar, then send the trimmed reason. deletar is
 * inactivation with a fixed reason.
 */
package obdevia.service;

import obdevia.ObdeViaContext;
import obdevia.dao.LoteQuantidadeEntradaDAO;
import obdevia.model.LoteQuantidadeEntrada;

import java.math.BigDecimal;
import java.util.List;

public class LoteQuantidadeEntradaService {

    /**
     * Created with each service instance; there is no constructor for supplying a different DAO.
     */
    private final LoteQuantidadeEntradaDAO dao = new LoteQuantidadeEntradaDAO();

    public List<LoteQuantidadeEntrada> listarPorProduto(int idProduto) throws Exception {
        return dao.listarPorProduto(idProduto);
    }

    public java.math.BigDecimal somarQuantidadeAtual(int idProduto) throws Exception {
        return dao.somarQuantidadeAtual(idProduto);
    }

    public void salvarNovo(int idProduto, LoteQuantidadeEntrada lote, ModoAjusteLote modo, String motivo) throws Exception {
        // The product id is set before validation, so the caller's lot object is changed even if
        // validation then throws.
        lote.setIdProduto(idProduto);
        validar(lote, motivo);
        dao.salvarAjuste(ObdeViaContext.idFunc, lote, modo, motivo.trim());
    }

    /**
     * Same checks as salvarNovo, but the save goes to salvarPrimeiroLoteAtivandoControle instead
     * of salvarAjuste.
     */
    public void salvarNovoAtivandoControle(int idProduto, LoteQuantidadeEntrada lote, ModoAjusteLote modo, String motivo) throws Exception {
        lote.setIdProduto(idProduto);
        validar(lote, motivo);
        dao.salvarPrimeiroLoteAtivandoControle(ObdeViaContext.idFunc, lote, modo, motivo.trim());
    }

    /**
     * Keeps whatever product id the lot already holds.
     */
    public void atualizar(LoteQuantidadeEntrada lote, ModoAjusteLote modo, String motivo) throws Exception {
        validar(lote, motivo);
        dao.salvarAjuste(ObdeViaContext.idFunc, lote, modo, motivo.trim());
    }

    public void deletar(LoteQuantidadeEntrada lote) throws Exception {
        inativar(lote, "INATIVACAO MANUAL DE LOTE");
    }

    public void inativar(LoteQuantidadeEntrada lote, String motivo) throws Exception {
        // A zero or negative id is rejected the same way as a missing lot.
        if (lote == null || lote.getIdLote() <= 0) {
            throw new Exception("Selecione um lote.");
        }

        validarMotivo(motivo);
        dao.inativar(ObdeViaContext.idFunc, lote.getIdLote(), motivo.trim());
    }

    private void validar(LoteQuantidadeEntrada lote, String motivo) throws Exception {
        if (lote == null) {
            throw new Exception("Informe o lote.");
        }

        if (lote.getLote() == null || lote.getLote().isBlank()) {
            throw new Exception("Informe o lote.");
        }

        // Zero passes; only a null or negative quantity fails.
        if (lote.getQuantidadeInicial() == null || lote.getQuantidadeInicial().compareTo(BigDecimal.ZERO) < 0) {
            throw new Exception("Informe a quantidade total do lote.");
        }

        if (lote.getQuantidadeAtual() == null || lote.getQuantidadeAtual().compareTo(BigDecimal.ZERO) < 0) {
            throw new Exception("Informe a quantidade disponivel do lote.");
        }

        // The available quantity may equal the total but not exceed it: 10 available of 8 total
        // fails.
        if (lote.getQuantidadeAtual().compareTo(lote.getQuantidadeInicial()) > 0) {
            throw new Exception("A quantidade disponivel nao pode ser maior que a quantidade total.");
        }

        if (lote.getFabricacao() == null) {
            throw new Exception("Informe a data de fabricacao.");
        }

        if (lote.getValidade() == null) {
            throw new Exception("Informe a data de validade.");
        }

        // Fabrication and expiry on the same day are allowed; isAfter fails only when fabrication
        // is strictly later.
        if (lote.getFabricacao().isAfter(lote.getValidade())) {
            throw new Exception("A fabricacao nao pode ser posterior a validade.");
        }

        validarMotivo(motivo);
    }

    private void validarMotivo(String motivo) throws Exception {
        if (motivo == null || motivo.isBlank()) {
            throw new Exception("Informe o motivo do ajuste de lote.");
        }

        // Length is measured after trimming, matching the trimmed value that is stored, so
        // surrounding spaces don't count toward the 500-character limit.
        if (motivo.trim().length() > 500) {
            throw new Exception("O motivo deve ter no maximo 500 caracteres.");
        }
    }
}
