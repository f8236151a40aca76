/*
 * Thin layer over TributacaoPadraoDAO: loading passes straight through, and saving rejects a null
 * Tributacao before any database access. Two static helpers check a selection index against an
 * item count.
 */
package cadastro.padraotributacao.service;

import cadastro.padraotributacao.dao.TributacaoPadraoDAO;
import cadastro.padraotributacao.model.Tributacao;

import java.util.Objects;

public class TributacaoPadraoService {

    private final TributacaoPadraoDAO dao;

    public TributacaoPadraoService() {
        this(new TributacaoPadraoDAO());
    }

    /**
     * Package-private, so a different DAO can be supplied. A null DAO fails here rather than on
     * first use.
     */
    TributacaoPadraoService(TributacaoPadraoDAO dao) {
        this.dao = Objects.requireNonNull(dao);
    }

    public Tributacao carregar() {
        return dao.carregar();
    }

    public TributacaoPadraoDAO.TributacaoAtualizar atualizar(Tributacao tributacao) {
        if (tributacao == null) {
            throw new IllegalArgumentException("Tributacao nao informada.");
        }
        return dao.atualizar(tributacao);
    }

    public static boolean indiceValido(int indice, int totalItens) {
        return indice >= 0 && indice < totalItens;
    }

    /**
     * With 3 items, index 2 is kept, while 3 or -1 fall back to 0.
     */
    public static int indiceOuPrimeiro(int indice, int totalItens) {
        return indiceValido(indice, totalItens) ? indice : 0;
    }
}
