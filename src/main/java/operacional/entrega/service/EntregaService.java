/*
 * Checks every request of the delivery module and passes it to EntregaDAO, which runs all queries
 * and writes; apart from that DAO the service keeps no state. Bad input raises
 * IllegalArgumentException with a message for the user before the DAO writes anything. The static
 * validators take "today" as a parameter, so the public methods pass LocalDate.now() and other
 * callers can fix the date. A new plan is built in two steps: prepararCadastro checks the order
 * and loads its items and addresses, and cadastrar checks the finished plan again before saving
 * it. alterarSituacao handles only generic status changes and refuses the states that have their
 * own operations, such as registrarSaida and concluir.
 */
package operacional.entrega.service;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import operacional.entrega.dao.EntregaDAO;
import operacional.entrega.model.CadastroEntrega;
import operacional.entrega.model.ConclusaoEntrega;
import operacional.entrega.model.EdicaoAgendamentoEntrega;
import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.EntregaDetalhe;
import operacional.entrega.model.EntregaFiltro;
import operacional.entrega.model.EntregaItemDetalhe;
import operacional.entrega.model.EntregaQuantidade;
import operacional.entrega.model.EntregaResumo;
import operacional.entrega.model.ItemEntregaCadastro;
import operacional.entrega.model.ItemPedidoEntrega;
import operacional.entrega.model.NovaTentativaEntrega;
import operacional.entrega.model.PagamentoEntrega;
import operacional.entrega.model.PedidoDisponivelEntrega;
import operacional.entrega.model.PedidoEntregaCadastro;
import operacional.entrega.model.PedidoEntregaDados;
import operacional.entrega.model.RomaneioEntrega;
import operacional.entrega.model.SaidaEntrega;
import operacional.entrega.model.SituacaoEntrega;

/** Regras e consultas de entregas. */
public class EntregaService {

    /**
     * Carries out every database operation of the service; it is set once in the constructor and
     * never replaced.
     */
    private final EntregaDAO dao;

    public EntregaService() {
        this(new EntregaDAO());
    }

    /**
     * Package-private, so only code in the same package can supply a different DAO.
     */
    EntregaService(EntregaDAO dao) {
        this.dao = dao;
    }

    public List<EntregaResumo> listar(EntregaFiltro filtro) throws SQLException {
        // Only a null filter is refused; the fields inside the filter are passed on unchecked.
        if (filtro == null) throw new IllegalArgumentException("Informe os filtros da consulta de entregas.");
        return dao.listar(filtro);
    }

    /* --------------------------------------------------------------
       Cadastro de nova entrega
       -------------------------------------------------------------- */

    public List<PedidoDisponivelEntrega> listarPedidosDisponiveis(LocalDate dataInicial,
                                                                  LocalDate dataFinal,
                                                                  String filtro,
                                                                  int limite) throws SQLException {
        // Both ends are required and the start may equal the end, so a range of a single day is
        // valid.
        if (dataInicial == null || dataFinal == null || dataInicial.isAfter(dataFinal)) {
            throw new IllegalArgumentException("Informe um período de pedidos válido.");
        }
        // The limit must be between 1 and 500 inclusive; the free-text filter is passed on
        // unchecked and may be null.
        if (limite <= 0 || limite > 500) {
            throw new IllegalArgumentException("O limite da pesquisa deve estar entre 1 e 500.");
        }
        return dao.listarPedidosDisponiveis(dataInicial, dataFinal, filtro, limite);
    }

    /** Valida o pedido e retorna os itens disponíveis para entrega. */
    public List<ItemPedidoEntrega> buscarItensPedidoFinalizado(int idPedido) throws SQLException {
        validarNumeroPedido(idPedido);
        // A status of 0 from the DAO is reported as "order not found" by
        // validarStatusPedidoParaEntrega on the next line.
        int status = dao.buscarStatusPedido(idPedido);
        validarStatusPedidoParaEntrega(status);
        List<ItemPedidoEntrega> itens = dao.buscarItensPedidoFinalizado(idPedido);
        // An empty list is refused, so callers always get at least one item.
        if (itens.isEmpty()) throw new IllegalArgumentException("O pedido não possui itens disponíveis para entrega.");
        return itens;
    }

    public PedidoEntregaCadastro prepararCadastro(int idPedido) throws SQLException {
        validarNumeroPedido(idPedido);
        PedidoEntregaDados pedido = dao.buscarPedidoParaCadastro(idPedido);
        if (pedido == null) throw new IllegalArgumentException("Pedido não encontrado.");
        validarStatusPedidoParaEntrega(pedido.status());
        // An order that already has logistics cannot get a second plan, so this check must come
        // before the items are loaded.
        if (dao.pedidoPossuiLogistica(idPedido)) {
            throw new IllegalArgumentException("Este pedido já possui um planejamento de entrega. Consulte-o na Central.");
        }

        List<ItemEntregaCadastro> itens = dao.buscarItensPedidoFinalizado(idPedido).stream()
                .map(ItemEntregaCadastro::new)
                .toList();
        // Items with no balance stay in the returned list; the order is refused only when every
        // item's available quantity is zero or negative.
        boolean possuiSaldo = itens.stream().anyMatch(i -> i.getQuantidadeDisponivel().signum() > 0);
        if (!possuiSaldo) throw new IllegalArgumentException("O pedido não possui itens disponíveis para entrega.");

        List<EnderecoEntrega> enderecos = dao.listarEnderecos(pedido);
        return new PedidoEntregaCadastro(pedido, itens, enderecos);
    }

    public Integer buscarEntregaDoPedido(int idPedido) throws SQLException {
        validarNumeroPedido(idPedido);
        return dao.buscarEntregaDoPedido(idPedido);
    }

    public int cadastrar(CadastroEntrega cadastro, int idFuncionario) throws SQLException {
        // The date is checked against today at save time, so a plan prepared on an earlier day
        // with that earlier date is refused here.
        validarCadastro(cadastro, idFuncionario, LocalDate.now());
        return dao.cadastrar(cadastro, idFuncionario);
    }

    /* --------------------------------------------------------------
       Controle logístico
       -------------------------------------------------------------- */

    public EntregaDetalhe buscarDetalhe(int idEntrega) throws SQLException {
        validarIdEntrega(idEntrega);
        EntregaDetalhe detalhe = dao.buscarDetalhe(idEntrega);
        // A missing delivery becomes an exception, so callers never get null.
        if (detalhe == null) throw new IllegalArgumentException("Entrega não encontrada.");
        return detalhe;
    }

    public int reagendarSaldo(NovaTentativaEntrega tentativa, int idFuncionario) throws SQLException {
        // The new attempt is checked against the current date before the DAO reschedules the
        // remaining balance.
        validarNovaTentativa(tentativa, idFuncionario, LocalDate.now());
        return dao.reagendarSaldo(tentativa, idFuncionario);
    }

    /**
     * The start time may equal the end time, because only isAfter is refused: 14:00–14:00 passes.
     * The date may be today. The last field of the record is not checked.
     */
    static void validarNovaTentativa(NovaTentativaEntrega tentativa, int idFuncionario, LocalDate hoje) {
        if (tentativa == null) throw new IllegalArgumentException("Informe o novo agendamento.");
        validarIdEntrega(tentativa.idEntregaOrigem());
        validarFuncionario(idFuncionario);
        if (tentativa.data() == null || tentativa.data().isBefore(hoje)) {
            throw new IllegalArgumentException("A data da nova tentativa deve ser hoje ou uma data futura.");
        }
        if (tentativa.horaInicio() == null
                || tentativa.horaFim() == null
                || tentativa.horaInicio().isAfter(tentativa.horaFim())) {
            throw new IllegalArgumentException("Informe uma janela de horário válida.");
        }
    }

    /** Monta o romaneio com pagamento e dados da empresa. */
    public RomaneioEntrega buscarRomaneio(int idEntrega) throws SQLException {
        // The detail is loaded first, so an invalid or missing id fails before the company data
        // and the payment are fetched; buscarPagamento then checks the id a second time.
        EntregaDetalhe detalhe = buscarDetalhe(idEntrega);
        return new RomaneioEntrega(detalhe, dao.buscarDadosEmpresaRomaneio(),
                buscarPagamento(idEntrega));
    }

    public PagamentoEntrega buscarPagamento(int idEntrega) throws SQLException {
        validarIdEntrega(idEntrega);
        // Whatever the DAO returns, null included, is passed back without a check.
        return dao.buscarPagamento(idEntrega);
    }

    /** Mudanças genéricas. Saída, parcial, não-entrega e entrega têm fluxos próprios. */
    public void alterarSituacao(int idEntrega, SituacaoEntrega origem, SituacaoEntrega destino,
                                String observacao, int idFuncionario) throws SQLException {
        validarIdEntrega(idEntrega);
        validarFuncionario(idFuncionario);
        // The transition must be allowed by SituacaoEntrega.podeTransicionarPara before the
        // destination is checked.
        validarTransicao(origem, destino);
        // These four destinations are refused even when the transition itself is allowed; only the
        // other states are saved through this generic path.
        if (destino == SituacaoEntrega.EM_ROTA
                || destino == SituacaoEntrega.PARCIAL
                || destino == SituacaoEntrega.NAO_ENTREGUE
                || destino == SituacaoEntrega.ENTREGUE) {
            throw new IllegalArgumentException(
                    "Use a ação operacional específica para essa mudança de situação.");
        }
        dao.alterarSituacao(idEntrega, destino, observacao, idFuncionario);
    }

    public void registrarSaida(SaidaEntrega saida, int idFuncionario) throws SQLException {
        if (saida == null) throw new IllegalArgumentException("Informe os dados da saída.");
        validarIdEntrega(saida.idEntrega());
        validarFuncionario(idFuncionario);
        // The courier name must not be blank. Vehicle and plate get only length limits, and a null
        // value passes validarTamanho.
        if (saida.entregadorNome().isBlank()) throw new IllegalArgumentException("Informe o nome do entregador.");
        validarTamanho(saida.entregadorNome(), 120, "entregador");
        validarTamanho(saida.veiculo(), 100, "veículo");
        validarTamanho(saida.placa(), 10, "placa");
        dao.registrarSaida(saida, idFuncionario);
    }

    public void editarAgendamento(EdicaoAgendamentoEntrega edicao, int idFuncionario) throws SQLException {
        validarEdicaoAgendamento(edicao, idFuncionario, LocalDate.now());
        dao.editarAgendamento(edicao, idFuncionario);
    }

    static void validarEdicaoAgendamento(EdicaoAgendamentoEntrega edicao,
                                         int idFuncionario,
                                         LocalDate hoje) {
        if (edicao == null) throw new IllegalArgumentException("Informe o agendamento.");
        // The edit is wrapped in a NovaTentativaEntrega with an empty last field, so the id,
        // employee, date and time-window rules are the same as for a new attempt.
        validarNovaTentativa(new NovaTentativaEntrega(edicao.idEntrega(),
                edicao.data(), edicao.horaInicio(), edicao.horaFim(), ""), idFuncionario, hoje);
        if (edicao.endereco() == null) {
            throw new IllegalArgumentException("Informe o endereço de entrega.");
        }
        // Only the address fields are checked; the rules for saving a new address to the customer,
        // in the CadastroEntrega overload, do not apply here.
        validarEndereco(edicao.endereco());
    }

    /** Retorna a situação resultante da conclusão. */
    public SituacaoEntrega concluir(ConclusaoEntrega conclusao, int idFuncionario) throws SQLException {
        validarConclusao(conclusao, idFuncionario);
        // The resulting situation is chosen by the DAO and returned unchanged.
        return dao.concluir(conclusao, idFuncionario);
    }

    static void validarConclusao(ConclusaoEntrega conclusao, int idFuncionario) {
        if (conclusao == null) throw new IllegalArgumentException("Informe o resultado da entrega.");
        validarIdEntrega(conclusao.idEntrega());
        validarFuncionario(idFuncionario);
        // Only items marked for transport are checked; all other items in the result are ignored.
        List<EntregaItemDetalhe> itensTransporte = conclusao.itens().stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .toList();
        if (itensTransporte.isEmpty() || conclusao.totalCarregado().signum() <= 0) {
            throw new IllegalArgumentException("A entrega não possui itens carregados.");
        }
        Set<Integer> idsItens = new HashSet<>();
        for (var item : itensTransporte) {
            // Duplicates are found by getIdEntregaItem; the first repeated id stops the check.
            if (!idsItens.add(item.getIdEntregaItem())) {
                throw new IllegalArgumentException("Há itens duplicados na conclusão da entrega.");
            }
            // Delivered plus not delivered must equal the quantity carried, and both must be
            // non-negative. compareTo ignores scale, so 2.0 and 2.00 count as equal. Carried 5
            // with 3 delivered and 2 not delivered passes; 3 and 1 fails.
            if (item.getQuantidadeEntregue().signum() < 0
                    || item.getQuantidadeNaoEntregue().signum() < 0
                    || item.getQuantidadeEntregue().add(item.getQuantidadeNaoEntregue())
                            .compareTo(item.getQuantidadeCarregada()) != 0) {
                throw new IllegalArgumentException(
                        "Classifique toda a quantidade carregada do produto " + item.getProduto() + ".");
            }
        }
        // A recipient is required only when something was delivered, so a delivery with nothing
        // delivered needs no name.
        if (conclusao.totalEntregue().signum() > 0
                && conclusao.recebedorNome().isBlank()) {
            throw new IllegalArgumentException("Informe quem recebeu a mercadoria.");
        }
        validarTamanho(conclusao.recebedorNome(), 120, "nome do recebedor");
        validarTamanho(conclusao.recebedorDocumento(), 30, "documento do recebedor");
        // The rules for the reason of non-delivery are checked by the record itself.
        conclusao.validarMotivoNaoEntrega();
    }

    static void validarCadastro(CadastroEntrega cadastro, int idFuncionario, LocalDate hoje) {
        if (cadastro == null) throw new IllegalArgumentException("Informe os dados da entrega.");
        validarNumeroPedido(cadastro.idPedido());
        if (idFuncionario <= 0) throw new IllegalArgumentException("Funcionário responsável não identificado.");
        validarEndereco(cadastro);
        if (cadastro.dataAgendada() == null || cadastro.dataAgendada().isBefore(hoje)) {
            throw new IllegalArgumentException("A data da entrega deve ser hoje ou uma data futura.");
        }
        if (cadastro.horaInicio() == null || cadastro.horaFim() == null
                || cadastro.horaInicio().isAfter(cadastro.horaFim())) {
            throw new IllegalArgumentException("Informe uma janela de horário válida.");
        }
        // Priority must be 0, 1 or 2.
        if (cadastro.prioridade() < 0 || cadastro.prioridade() > 2) {
            throw new IllegalArgumentException("Informe uma prioridade válida.");
        }
        validarItens(cadastro.itens());
    }

    private static void validarEndereco(CadastroEntrega cadastro) {
        EnderecoEntrega endereco = cadastro.endereco();
        validarEndereco(endereco);
        // Saving to the customer is allowed only for an address marked as new, and such an address
        // must have a name.
        if (cadastro.salvarNovoEndereco() && !endereco.novo()) {
            throw new IllegalArgumentException("Somente um novo local pode ser salvo no cadastro do cliente.");
        }
        if (cadastro.salvarNovoEndereco() && endereco.nomeEnderecoEntrega().isBlank()) {
            throw new IllegalArgumentException("Informe um nome para salvar o endereço de entrega.");
        }
    }

    static void validarEndereco(EnderecoEntrega endereco) {
        // Completeness is checked first, so the length limits below run only on a full address.
        if (!endereco.completo()) {
            throw new IllegalArgumentException("Informe logradouro, número, bairro, cidade e UF do destino.");
        }
        // Only the length of the CEP string is limited; its characters are not checked.
        if (endereco.cep().length() > 8) {
            throw new IllegalArgumentException("O CEP deve possuir no máximo 8 números.");
        }
        validarTamanho(endereco.nomeEnderecoEntrega(), 80, "nome do endereço de entrega");
        validarTamanho(endereco.logradouro(), 180, "logradouro");
        validarTamanho(endereco.numero(), 30, "número");
        validarTamanho(endereco.complemento(), 100, "complemento");
        validarTamanho(endereco.bairro(), 100, "bairro");
        validarTamanho(endereco.cidade(), 100, "cidade");
        validarTamanho(endereco.pontoReferencia(), 250, "ponto de referência");
        validarTamanho(endereco.contatoNome(), 120, "nome do contato");
        validarTamanho(endereco.contatoTelefone(), 30, "telefone do contato");
    }

    public List<EnderecoEntrega> listarEnderecosPedido(int idPedido) throws SQLException {
        validarNumeroPedido(idPedido);
        // The same order lookup as prepararCadastro, but without the status and logistics checks,
        // so addresses are listed for any order that exists.
        PedidoEntregaDados pedido = dao.buscarPedidoParaCadastro(idPedido);
        if (pedido == null) throw new IllegalArgumentException("Pedido não encontrado.");
        return dao.listarEnderecos(pedido);
    }

    private static void validarItens(java.util.List<ItemEntregaCadastro> itens) {
        if (itens == null || itens.isEmpty()) {
            throw new IllegalArgumentException("O pedido não possui itens para classificar.");
        }
        Set<Integer> estoques = new HashSet<>();
        BigDecimal totalParaEntrega = BigDecimal.ZERO;
        for (ItemEntregaCadastro item : itens) {
            // Duplicates are found by stock id, so the same stock entry cannot appear twice in one
            // plan.
            if (!estoques.add(item.getIdEstoque())) {
                throw new IllegalArgumentException("Há itens duplicados no planejamento da entrega.");
            }
            EntregaQuantidade quantidade = item.quantidades();
            // saldoSemDestino must be exactly zero, so every available unit must be given a
            // destination before saving.
            if (quantidade.saldoSemDestino().signum() != 0) {
                throw new IllegalArgumentException(
                        "Classifique toda a quantidade disponível do produto " + item.getProduto() + ".");
            }
            totalParaEntrega = totalParaEntrega.add(quantidade.paraEntrega());
        }
        // Even a fully classified plan is refused if nothing goes to delivery: two items with 0
        // for delivery each add up to 0 and fail.
        if (totalParaEntrega.signum() <= 0) {
            throw new IllegalArgumentException("Informe ao menos uma quantidade que será entregue.");
        }
    }

    private static void validarTamanho(String valor, int limite, String campo) {
        // A null value counts as within the limit; length counts UTF-16 characters.
        if (valor != null && valor.length() > limite) {
            throw new IllegalArgumentException("O campo " + campo + " deve possuir no máximo " + limite + " caracteres.");
        }
    }

    private static void validarIdEntrega(int idEntrega) {
        if (idEntrega <= 0) throw new IllegalArgumentException("Informe uma entrega válida.");
    }

    private static void validarFuncionario(int idFuncionario) {
        if (idFuncionario <= 0) throw new IllegalArgumentException("Funcionário responsável não identificado.");
    }

    public static void validarNumeroPedido(int idPedido) {
        if (idPedido <= 0) throw new IllegalArgumentException("Informe um número de pedido válido.");
    }

    public static void validarStatusPedidoParaEntrega(int statusPedido) {
        // A status of 0 is reported as not found; every code other than 2, 3 or 6 is refused.
        if (statusPedido == 0) throw new IllegalArgumentException("Pedido não encontrado.");
        if (statusPedido != 2 && statusPedido != 3 && statusPedido != 6) {
            throw new IllegalArgumentException(
                    "Somente pedidos em aberto, faturados ou finalizados podem gerar entrega.");
        }
    }

    public static void validarTransicao(SituacaoEntrega origem, SituacaoEntrega destino) {
        // A null on either side produces the same message with "não informada" in its place, so
        // this check never fails on a null.
        if (origem == null || destino == null || !origem.podeTransicionarPara(destino)) {
            String descricaoOrigem = origem == null ? "não informada" : origem.getDescricao();
            String descricaoDestino = destino == null ? "não informada" : destino.getDescricao();
            throw new IllegalArgumentException(
                    "Não é possível alterar a entrega de " + descricaoOrigem + " para " + descricaoDestino + ".");
        }
    }
}
