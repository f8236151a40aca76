/*
 * Defines the homologation report menu, where each Opcao pairs a display name, a query, an
 * optional mode, a group and an icon path. opcoes() builds the menu, consultas() reduces it to one
 * query per key id for catalog registration, and fxml() maps an option to the view file that
 * displays it. Each call to opcoes() creates new query instances, and consultas() and catalogo()
 * call it again rather than reusing earlier results.
 */
package main.relatorio;

import cadastro.creditoloja.consulta.ConsultaExtratoCreditoPagina;

import consultas.catalogo.CatalogoConsultas;
import consultas.contrato.Consulta;

import financeiro.despesas.consulta.ConsultaDespesasAgrupadas;

import java.util.LinkedHashMap;
import java.util.List;

import relatorio.consulta.ConsultaAnaliseClientes;
import relatorio.consulta.ConsultaComprasCliente;
import relatorio.consulta.ConsultaPerfilVendas;
import relatorio.consulta.ConsultaQuebrasCaixa;
import relatorio.consulta.ConsultaRankingProdutos;
import relatorio.consulta.ConsultaSituacaoEstoque;
import relatorio.consulta.ConsultaVencimentoLotes;

public final class RelatoriosHomologacao {
    /**
     * Fallback view for any option whose key id matches none of the specific checks in fxml().
     */
    public static final String FXML_GENERICO = "/fxml/main/relatorioHomologacao.fxml";
    public static final String FXML_RANKING_ABC_PRODUTOS = "/fxml/main/rankingProdutosHomologacao.fxml";
    public static final String FXML_CURVA_ABC_PRODUTOS = "/fxml/main/curvaAbcProdutos.fxml";
    public static final String FXML_PERFIL_SEMANAL_HORARIO = "/fxml/main/perfilSemanalHorario.fxml";
    public static final String FXML_ANALISE_CLIENTES = "/fxml/main/analiseClientesHomologacao.fxml";
    public static final String FXML_COMPRAS_CLIENTE = "/fxml/main/comprasClienteHomologacao.fxml";
    public static final String FXML_SITUACAO_ESTOQUE = "/fxml/main/situacaoEstoqueHomologacao.fxml";
    public static final String FXML_VENCIMENTO_LOTES = "/fxml/main/vencimentoLotesHomologacao.fxml";
    public static final String FXML_DESPESAS_CATEGORIA = "/fxml/main/despesasCategoriaHomologacao.fxml";
    public static final String FXML_QUEBRAS_CAIXA = "/fxml/main/quebrasCaixaHomologacao.fxml";
    public static final String FXML_EXTRATO_CREDITO_PAGINADO = "/fxml/main/extratoCreditoPaginadoHomologacao.fxml";

    private RelatoriosHomologacao() {
    }

    public enum Grupo { GERENCIAL_FATURAMENTO, VENDAS_PRODUTOS, ESTOQUE, CLIENTES, FINANCEIRO }

    /**
     * modo is null except on the two ConsultaRankingProdutos options, where RANKING or ABC tells
     * fxml() which view to load.
     */
    public record Opcao(String nome, Consulta<?, ?> consulta, String modo, Grupo grupo, String icone) {
    }

    public static List<Opcao> opcoes() {
        // List.of returns an immutable list in declaration order, rebuilt on each call.
        return List.of(
                new Opcao("Ranking de Produtos", new ConsultaRankingProdutos(), "RANKING", Grupo.VENDAS_PRODUTOS, "/icon/relatorio2.png"),
                new Opcao("Curva ABC de Produtos", new ConsultaRankingProdutos(), "ABC", Grupo.VENDAS_PRODUTOS, "/icon/relatorio2.png"),
                new Opcao("Perfil Semanal e Horário", new ConsultaPerfilVendas(), null, Grupo.VENDAS_PRODUTOS, "/icon/faturamento.png"),
                new Opcao("Análise de Clientes", new ConsultaAnaliseClientes(), null, Grupo.CLIENTES, "/icon/bCliente.png"),
                new Opcao("Compras por Cliente", new ConsultaComprasCliente(), null, Grupo.CLIENTES, "/icon/pedido6.png"),
                new Opcao("Situação do Estoque", new ConsultaSituacaoEstoque(), null, Grupo.ESTOQUE, "/icon/inventario.png"),
                new Opcao("Vencimento de Lotes", new ConsultaVencimentoLotes(), null, Grupo.ESTOQUE, "/icon/lote validade.png"),
                new Opcao("Despesas por Categoria", new ConsultaDespesasAgrupadas(), null, Grupo.FINANCEIRO, "/icon/despesas.png"),
                new Opcao("Quebras de Caixa", new ConsultaQuebrasCaixa(), null, Grupo.GERENCIAL_FATURAMENTO, "/icon/fechamento caixa rela.png"),
                new Opcao("Extrato de Crédito", new ConsultaExtratoCreditoPagina(), null, Grupo.CLIENTES, "/icon/cartao de credito.png"));
    }

    public static CatalogoConsultas catalogo() {
        return new CatalogoConsultas(consultas());
    }

    public static List<Consulta<?, ?>> consultas() {
        // LinkedHashMap with putIfAbsent keeps the first query seen per key id in menu order, so
        // the ranking and ABC options, both built from ConsultaRankingProdutos, collapse into one
        // entry when their descriptors share a key.
        LinkedHashMap<String, Consulta<?, ?>> consultas = new LinkedHashMap<>();
        opcoes().forEach(o -> consultas.putIfAbsent(o.consulta().descritor().chave().id(), o.consulta()));
        // Callers receive an unmodifiable copy and cannot add to it.
        return List.copyOf(consultas.values());
    }

    /**
     * Chooses the view by the query's key id, not by the option name; unmatched keys fall back to
     * FXML_GENERICO.
     */
    public static String fxml(Opcao opcao) {
        String chave = opcao.consulta().descritor().chave().id();
        // Calling equals on the literal handles a null modo: ABC selects the curve view, and
        // RANKING or null selects the ranking view.
        if (ConsultaRankingProdutos.CHAVE.id().equals(chave)) return "ABC".equals(opcao.modo()) ? FXML_CURVA_ABC_PRODUTOS : FXML_RANKING_ABC_PRODUTOS;
        if (ConsultaPerfilVendas.CHAVE.id().equals(chave)) return FXML_PERFIL_SEMANAL_HORARIO;
        if (ConsultaAnaliseClientes.CHAVE.id().equals(chave)) return FXML_ANALISE_CLIENTES;
        if (ConsultaComprasCliente.CHAVE.id().equals(chave)) return FXML_COMPRAS_CLIENTE;
        if (ConsultaSituacaoEstoque.CHAVE.id().equals(chave)) return FXML_SITUACAO_ESTOQUE;
        if (ConsultaVencimentoLotes.CHAVE.id().equals(chave)) return FXML_VENCIMENTO_LOTES;
        if (ConsultaDespesasAgrupadas.CHAVE.id().equals(chave)) return FXML_DESPESAS_CATEGORIA;
        if (ConsultaQuebrasCaixa.CHAVE.id().equals(chave)) return FXML_QUEBRAS_CAIXA;
        if (ConsultaExtratoCreditoPagina.CHAVE.id().equals(chave)) return FXML_EXTRATO_CREDITO_PAGINADO;
        return FXML_GENERICO;
    }
}
