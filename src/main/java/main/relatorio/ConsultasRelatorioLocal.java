/*
 * Assembles the report query catalog and the executor that runs it, and derives the logged-in
 * employee's access context from session state and permission flags. criarCatalogo lists the
 * shared queries, including the homologation ones. criarCatalogoLocal resolves those back by key
 * and appends each module's internal queries. criarExecutor pairs that local catalog with
 * contextoAtual, and instalar hands the result to ConsultasLocais. Nothing is cached here: every
 * executor request builds its catalog again, and contextoAtual reads the static SessaoAplicacao
 * fields and Permissao checks anew on each call.
 */
package main.relatorio;

import cadastro.creditoloja.consulta.ConsultaExtratoCredito;
import cadastro.creditoloja.consulta.ConsultaExtratoCreditoPagina;

import consultas.catalogo.CatalogoConsultas;
import consultas.contrato.Consulta;
import consultas.execucao.ConsultasLocais;
import consultas.execucao.ExecutorConsultas;
import consultas.seguranca.ContextoConsulta;

import core.model.SessaoAplicacao;
import core.permissao.Modulos;
import core.permissao.Permissao;

import financeiro.conciliacao.consulta.ConsultasConciliacao;
import financeiro.despesa.consulta.ConsultaContasPagar;
import financeiro.despesas.consulta.ConsultaDespesas;
import financeiro.duplicatas.consulta.ConsultasDuplicatas;
import financeiro.relatorioordemcompra.consulta.ConsultaDetalhesOrdemCompra;
import financeiro.relatorioordemcompra.consulta.ConsultaOrdensCompra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import relatorio.consulta.ConsultaAnaliseClientes;
import relatorio.consulta.ConsultaDre;
import relatorio.consulta.ConsultaEntradasEstoque;
import relatorio.consulta.ConsultaEstornosVendidos;
import relatorio.consulta.ConsultaFaturamento;
import relatorio.consulta.ConsultaFluxoCartoes;
import relatorio.consulta.ConsultaInventario;
import relatorio.consulta.ConsultaLotesValidades;
import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultaNotasEstorno;
import relatorio.consulta.ConsultaPedidos;
import relatorio.consulta.ConsultaQuebrasCaixa;
import relatorio.consulta.ConsultaVeiculos;
import relatorio.consulta.ConsultasClientes;
import relatorio.consulta.ConsultasComissoes;
import relatorio.consulta.ConsultasCurvaAbc;
import relatorio.consulta.ConsultasEstornosVendidosLocal;
import relatorio.consulta.ConsultasFechamento;
import relatorio.consulta.ConsultasHistoricos;
import relatorio.consulta.ConsultasMargemLocal;
import relatorio.consulta.ConsultasPedidosLocal;
import relatorio.consulta.ConsultasPerfilVendasLocal;
import relatorio.consulta.ConsultasVeiculosLocal;
import relatorio.consulta.ConsultasVendasCliente;
import relatorio.creditoloja.consulta.ConsultaMovimentosCredito;
import relatorio.creditoloja.consulta.ConsultaSaldosCredito;

public final class ConsultasRelatorioLocal {

    private ConsultasRelatorioLocal() {
    }

    public static void instalar() {
        ConsultasLocais.configurar(criarExecutor());
    }

    /**
     * Returns a separate executor set up exactly like criarExecutor, not the one handed to
     * ConsultasLocais by instalar, so the caller gets its own catalog.
     */
    public static ExecutorConsultas creditoLoja() {
        return criarExecutor();
    }

    public static ExecutorConsultas criarExecutor() {
        // The context is not computed here; the executor receives a reference to contextoAtual, so
        // any context it obtains reflects the session at the moment of that call.
        return new ExecutorConsultas(criarCatalogoLocal(), ConsultasRelatorioLocal::contextoAtual);
    }

    /**
     * Shared entries come first, in the shared catalog's order, followed by the internal
     * registrations of commissions, ABC curve, sold reversals, orders, sales profile, margin and
     * vehicles.
     */
    public static CatalogoConsultas criarCatalogoLocal() {
        CatalogoConsultas catalogo = criarCatalogo();
        List<Consulta<?, ?>> registro = new ArrayList<>();
        // descritores() yields descriptors rather than queries, so each key is resolved back to
        // its registered query through localizar.
        for (Consulta.Descritor<?, ?> descritor : catalogo.descritores()) {
            registro.add(catalogo.localizar(descritor.chave()));
        }
        // The internal registrations exist only in this local catalog; code that builds from
        // criarCatalogo alone does not see them.
        registro.addAll(ConsultasComissoes.registrarInternas());
        registro.addAll(ConsultasCurvaAbc.registrarInternas());
        registro.addAll(ConsultasEstornosVendidosLocal.registrarInternas());
        registro.addAll(ConsultasPedidosLocal.registrarInternas());
        registro.addAll(ConsultasPerfilVendasLocal.registrarInternas());
        registro.addAll(ConsultasMargemLocal.registrarInternas());
        registro.addAll(ConsultasVeiculosLocal.registrarInternas());
        return new CatalogoConsultas(registro);
    }

    /**
     * Fixed registration list mixing single instances, nested variants such as options, details
     * and employee lists, and groups returned by registrar().
     */
    public static CatalogoConsultas criarCatalogo() {
        List<Consulta<?, ?>> registro = new ArrayList<>();
        registro.add(new ConsultaSaldosCredito());
        registro.add(new ConsultaMovimentosCredito());
        registro.addAll(ConsultasClientes.registrar());
        registro.add(new ConsultaAnaliseClientes.ConsultaOpcoes());
        registro.addAll(ConsultasHistoricos.registrar());
        registro.addAll(ConsultasVendasCliente.registrar());
        registro.add(new ConsultaOrdensCompra());
        registro.add(new ConsultaMargem());
        registro.add(new ConsultaMargem.Detalhes());
        registro.add(new ConsultaMargem.ConsultaOpcoes());
        registro.add(new ConsultaEntradasEstoque());
        registro.add(new ConsultaEntradasEstoque.ConsultaCategorias());
        registro.add(new ConsultaEstornosVendidos());
        registro.add(new ConsultaLotesValidades());
        registro.add(new ConsultaFluxoCartoes());
        registro.add(new ConsultaFluxoCartoes.ConsultaGrupos());
        registro.add(new ConsultasComissoes.ConsultaResumo());
        registro.add(new ConsultasComissoes.ConsultaDetalhes());
        registro.add(new ConsultasComissoes.ConsultaOpcoes());
        registro.add(new ConsultaPedidos());
        registro.add(new ConsultaPedidos.ConsultaFuncionarios());
        registro.add(new ConsultasFechamento.Opcoes());
        registro.add(new ConsultasFechamento.Listagem());
        registro.add(new ConsultasFechamento.Detalhe());
        registro.add(new ConsultasFechamento.SomaPedidos());
        registro.add(new ConsultasFechamento.PedidosStatus());
        registro.add(new ConsultasFechamento.IndiceCartao());
        registro.add(new ConsultasFechamento.Xml());
        registro.add(new ConsultaQuebrasCaixa.ConsultaFuncionarios());
        registro.add(new ConsultaFaturamento());
        registro.add(new ConsultaDre());
        registro.add(new ConsultaFaturamento.ConsultaFuncionarios());
        registro.add(new ConsultaInventario());
        registro.add(new ConsultaInventario.ConsultaOpcoes());
        registro.add(new ConsultaVeiculos());
        registro.add(new ConsultaExtratoCredito());
        registro.add(new ConsultaExtratoCreditoPagina.ConsultaClientes());
        registro.add(new ConsultaNotasEstorno());
        registro.add(new ConsultaDetalhesOrdemCompra());
        registro.add(new ConsultasDuplicatas.Juros());
        registro.add(new ConsultasDuplicatas.ResumoCompleto());
        registro.add(new ConsultasDuplicatas.ResumoSimples());
        registro.add(new ConsultasDuplicatas.Pagamentos());
        registro.add(new ConsultasDuplicatas.Renegociacoes());
        registro.add(new ConsultasDuplicatas.Deletadas());
        registro.add(new ConsultasDuplicatas.Inadimplentes());
        registro.add(new ConsultasDuplicatas.Xml());
        registro.add(new ConsultasDuplicatas.Referencia());
        registro.add(new ConsultasDuplicatas.Telefone());
        registro.add(new ConsultasDuplicatas.Cliente());
        registro.add(new ConsultasDuplicatas.Pesquisa());
        registro.add(new ConsultaDespesas());
        registro.add(new ConsultaDespesas.ConsultaOpcoes());
        registro.add(new ConsultaContasPagar());
        registro.add(new ConsultasConciliacao.Extrato());
        registro.add(new ConsultasConciliacao.Opcoes());
        // Appends the homologation menu's queries, already reduced to one per key id, so they run
        // through the same executors as everything else.
        registro.addAll(RelatoriosHomologacao.consultas());
        return new CatalogoConsultas(registro);
    }

    /**
     * Any failed session check yields the anonymous context; otherwise the result is the employee
     * id plus a set of string access keys, each added when its flag combination holds.
     */
    public static ContextoConsulta contextoAtual() {
        // Counts as logged in only when idFunc is positive, its decimal text equals idFuncionario
        // exactly, and both name and permission string are non-blank; for example, idFunc 7 with
        // idFuncionario "07" gives the anonymous context.
        if (SessaoAplicacao.idFunc <= 0 || !Integer.toString(SessaoAplicacao.idFunc).equals(SessaoAplicacao.idFuncionario)
                || SessaoAplicacao.nomeFuncionario == null || SessaoAplicacao.nomeFuncionario.isBlank()
                || SessaoAplicacao.permissao == null || SessaoAplicacao.permissao.isBlank()) {
            return ContextoConsulta.anonimo();
        }
        Set<String> acessos = new HashSet<>();
        // These four report keys need only the general report flag plus their own flag, with no
        // check on Modulos.isSISTEMAATIVO().
        if (Permissao.isPermRelatorio() && Permissao.isPermRelCreditoLoja()) acessos.add("relatorio.credito-loja");
        if (Permissao.isPermRelatorio() && Permissao.isPermRelFaturamento()) acessos.add("relatorio.faturamento");
        if (Permissao.isPermRelatorio() && Permissao.isPermRelDRE()) acessos.add("relatorio.dre");
        if (Permissao.isPermRelatorio() && Permissao.isPermRelPedido()) acessos.add("relatorio.pedidos");
        // The remaining report keys also need the active-system module; relatorio.veiculos has no
        // flag of its own, so any user with report permission gets it here.
        if (Permissao.isPermRelatorio() && Modulos.isSISTEMAATIVO()) {
            acessos.add("relatorio.veiculos");
            if (Permissao.isPermRelProdutoVend()) acessos.add("relatorio.margem-produtos");
            if (Permissao.isPermRelEntEstoque()) acessos.add("relatorio.entradas-estoque");
            if (Permissao.isPermRelEstornoProdVend()) acessos.add("relatorio.estornos-vendidos");
            if (Permissao.isPermRelLoteValidade()) acessos.add("relatorio.lotes-validade");
            if (Permissao.isPermRelFluxoCompCartao()) acessos.add("relatorio.fluxo-cartoes");
            if (Permissao.isPermRelFechamentoCx()) acessos.add("relatorio.fechamento-caixa");
            if (Permissao.isPermRelInventario()) acessos.add("relatorio.inventario");
            if (Permissao.isPermRelCliente()) acessos.add("relatorio.clientes");
            if (Permissao.isPermRelAtualCadProd()) acessos.add("relatorio.atualizacao-produtos");
            if (Permissao.isPermRelProdDef()) acessos.add("relatorio.produtos-defeituosos");
            if (Permissao.isPermRelCheque()) acessos.add("relatorio.transferencias-bancarias");
        }
        // Purchase-order reports depend on the purchase-order permission, not on the general
        // report flag.
        if (Permissao.isPermOrdemCompra() && Modulos.isSISTEMAATIVO()) acessos.add("financeiro.ordens-compra.relatorio");
        // Either commission flag grants relatorio.comissoes; relatorio.comissoes.todas also needs
        // administrator or the all-commissions flag, so an own-commission-only user gets just the
        // base key.
        if (Modulos.isSISTEMAATIVO() && (Permissao.isPermRelTodasComissao() || Permissao.isPermRelComissaoPropria())) {
            acessos.add("relatorio.comissoes");
            if (Permissao.isPermAdminstrador() || Permissao.isPermRelTodasComissao()) acessos.add("relatorio.comissoes.todas");
        }
        // The credit statement is reachable two ways: client permission alone, or the same report
        // plus credit-store pair that grants relatorio.credito-loja.
        if (Permissao.isPermCliente() || (Permissao.isPermRelatorio() && Permissao.isPermRelCreditoLoja())) acessos.add("cadastro.credito-loja.extrato");
        if (Permissao.isPermDuplicatas()) acessos.add("financeiro.duplicatas.consulta");
        // A single expense permission grants both the expense and the reconciliation keys.
        if (Permissao.isPermDesp()) {
            acessos.add("financeiro.despesas.consulta");
            acessos.add("financeiro.conciliacao.consulta");
        }
        // The set can still be empty here, as for a valid session with none of the flags above.
        return new ContextoConsulta(SessaoAplicacao.idFunc, acessos);
    }
}
