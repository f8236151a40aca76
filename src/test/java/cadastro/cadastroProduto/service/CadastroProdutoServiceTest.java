/*
 * Checks the static validation rules of CadastroProdutoService for products with a special-control
 * type and class. The checks cover clearing or requiring prescription data, trimming codAnvisa,
 * and blocking initial stock once an inventory has been sent. The last test reads that flag from a
 * real tbl_historicosngpc row through PoliticaAjusteEstoqueLorlanex.
 */
package cadastro.cadastroProduto.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cadastro.cadastroProduto.model.ProdutoModel;

import conexao.lorlanex.PoliticaAjusteEstoqueLorlanex;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

class CadastroProdutoServiceTest {

    /**
     * Every sample has quantity 1, so the initial-stock check always has stock to judge.
     */
    private static ProdutoModel produto(int tipo, int classe) {
        ProdutoModel p = new ProdutoModel();
        p.setTipoLorlanex(tipo);
        p.setClasseLorlanex(classe);
        p.setQuantidade(BigDecimal.ONE);
        return p;
    }

    @Test
    void regraLorlanexDoFormulario() {
        ProdutoModel livre = produto(0, 0);
        livre.setTipoReceituarioLorlanex(2);
        livre.setValidadeReceitaLorlanexDias(30);
        // Type and class 0 with a prescription set: validation clears the prescription.
        CadastroProdutoService.validarRegraLorlanex(livre);
        // Sem controle especial o receituário é descartado.
        assertNull(livre.getTipoReceituarioLorlanex());

        ProdutoModel controlado = produto(0, 2);
        controlado.setCodAnvisa(" 1234567890123 ");
        // Class 2 with no prescription data is rejected. Once tipo 1 and a 10-day validity are set
        // it passes, and the padded code comes back trimmed to its 13 digits.
        assertThrows(IllegalArgumentException.class, () -> CadastroProdutoService.validarRegraLorlanex(controlado));
        controlado.setTipoReceituarioLorlanex(1);
        controlado.setValidadeReceitaLorlanexDias(10);
        CadastroProdutoService.validarRegraLorlanex(controlado);
        assertEquals("1234567890123", controlado.getCodAnvisa());

        ProdutoModel insumo = produto(1, 1);
        insumo.setCodAnvisa("12A45");
        // Type 1, class 1 with code "12A45" is rejected; this case also sets no prescription. Type
        // 2, class 0 with nothing else set is rejected too.
        assertThrows(IllegalArgumentException.class, () -> CadastroProdutoService.validarRegraLorlanex(insumo));
        assertThrows(IllegalArgumentException.class, () -> CadastroProdutoService.validarRegraLorlanex(produto(2, 0)));
    }

    @Test
    void estoqueInicialDeControladoComInventarioEnviado() {
        // Blocked only when the class is nonzero and the flag is true; class 0, or a false flag,
        // passes.
        assertThrows(IllegalArgumentException.class,
                () -> CadastroProdutoService.validarEstoqueInicialProdutoControlado(produto(0, 1), true));
        assertDoesNotThrow(() -> CadastroProdutoService.validarEstoqueInicialProdutoControlado(produto(0, 1), false));
        assertDoesNotThrow(() -> CadastroProdutoService.validarEstoqueInicialProdutoControlado(produto(0, 0), true));
    }

    @Test
    void inventarioLegadoAceitoComOperacaoDoisBloqueiaEstoqueInicialDeControlado() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("politica_ajuste");
        try {
            // Linha antiga sem chave_escopo: a operação 2 também é de inventário, como na consulta de status.
            banco.executar("INSERT INTO tbl_historicosngpc (data, operacao, estado) VALUES (current_date, '2', 'ACEITO')");
            try (Connection cx = banco.abrir()) {
                // The old row has only operacao '2' and ACEITO. The expected throw shows the
                // policy returned true for it.
                boolean bloqueante = PoliticaAjusteEstoqueLorlanex.possuiInventarioBloqueante(cx);
                assertThrows(IllegalArgumentException.class,
                        () -> CadastroProdutoService.validarEstoqueInicialProdutoControlado(produto(0, 1), bloqueante));
            }
        } finally {
            banco.apagar();
        }
    }
}
