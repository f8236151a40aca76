/*
 * Checks that a product's stored CST and cClassTrib are filled in and agree with the chosen rule.
 * Each failure is reported as an IllegalStateException whose message names the product, NCM and
 * CFOP. Values are trimmed, and blanks count as absent before any check or display.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import fiscal.nfe.ProdutoList;

import java.util.ArrayList;
import java.util.List;

final class ValidadorCoerenciaTributariaRtc {

    private ValidadorCoerenciaTributariaRtc() {}

    static void validar(
            ProdutoList item,
            FonteRegraTributariaRtc.ClassificacaoProdutoRtc cadastro,
            RegraTributariaRtc regra
    ) {
        // Checked again here so the equals calls below always have a non-null value on the left. A
        // null rule value then counts as a divergence.
        validarCadastro(item, cadastro);

        String cstCadastro = normalizar(cadastro.cstIbsCbs());
        String classificacaoCadastro = normalizar(cadastro.classificacaoIbsCbs());
        String cstRegra = normalizar(regra.cstIbsCbs());
        String classificacaoRegra = normalizar(regra.classificacaoIbsCbs());

        // The comparison is on trimmed text, so " 000" in the record matches "000" in the rule.
        if (cstCadastro.equals(cstRegra) && classificacaoCadastro.equals(classificacaoRegra)) {
            return;
        }

        throw new IllegalStateException(
                cabecalho("Divergencia tributaria RTC", item)
                        + "\nCadastro do produto: CST IBS/CBS "
                        + exibir(cstCadastro)
                        + " | cClassTrib "
                        + exibir(classificacaoCadastro)
                        + "\nRegra RTC "
                        + regra.id()
                        + " - "
                        + descricao(regra)
                        + ": CST IBS/CBS "
                        + exibir(cstRegra)
                        + " | cClassTrib "
                        + exibir(classificacaoRegra)
                        + "\nA nota nao foi emitida. Confira o cadastro do produto ou a regra tributaria."
        );
    }

    static void validarCadastro(ProdutoList item, FonteRegraTributariaRtc.ClassificacaoProdutoRtc cadastro) {
        String cstCadastro = normalizar(cadastro.cstIbsCbs());
        String classificacaoCadastro = normalizar(cadastro.classificacaoIbsCbs());

        // Both absent fields are gathered first, so a single message lists every missing field.
        List<String> ausentes = new ArrayList<>();
        if (cstCadastro == null) {
            ausentes.add("CST IBS/CBS");
        }
        if (classificacaoCadastro == null) {
            ausentes.add("Classificacao Tributaria IBS/CBS");
        }

        if (!ausentes.isEmpty()) {
            throw new IllegalStateException(
                    cabecalho("Cadastro fiscal RTC incompleto", item)
                            + "\nCampos ausentes no cadastro: "
                            + String.join(", ", ausentes)
                            + ".\nA nota nao foi emitida. Confira o cadastro do produto."
            );
        }
    }

    /**
     * Returns the exception instead of throwing it, so that it can be passed to
     * Optional.orElseThrow.
     */
    static IllegalStateException produtoSemCadastro(ProdutoList item) {
        return new IllegalStateException(
                cabecalho("Produto sem cadastro fiscal RTC", item)
                        + "\nNao foi possivel localizar CST IBS/CBS e cClassTrib pelo ID do produto."
                        + "\nA nota nao foi emitida. Selecione um produto cadastrado e confira sua tributacao."
        );
    }

    private static String cabecalho(String titulo, ProdutoList item) {
        return titulo
                + "\nProduto: " + descricaoProduto(item)
                + "\nNCM: " + exibir(normalizar(item.getNCM()))
                + " | CFOP: " + exibir(normalizar(item.getCFOP()));
    }

    /**
     * Falls back to whichever of id or name is present. Example: id "7" and a blank name give "7".
     */
    private static String descricaoProduto(ProdutoList item) {
        String id = normalizar(item.getIdItem());
        String nome = normalizar(item.getProduto());

        if (id == null && nome == null) {
            return "nao identificado";
        }
        if (id == null) {
            return nome;
        }
        if (nome == null) {
            return id;
        }
        return id + " - " + nome;
    }

    private static String descricao(RegraTributariaRtc regra) {
        String descricao = normalizar(regra.descricao());
        return descricao == null ? "sem descricao" : descricao;
    }

    /**
     * Blank or null becomes null, and anything else is trimmed.
     */
    private static String normalizar(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    private static String exibir(String valor) {
        return valor == null ? "nao informado" : valor;
    }
}
