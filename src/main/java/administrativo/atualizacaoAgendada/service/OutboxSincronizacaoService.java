/*
 * Pushes this store's locally queued outbox events to the Welvivio server, one cycle per call to
 * sincronizar. A cycle fetches the store's server record, which holds the group id and per-entity
 * post/put permission flags. It then lets the initial-load DAOs queue their next batch, and only
 * after that reads the local outbox. Each event is checked for origin store, supported
 * entity/event pair and permission, routed to an endpoint method by entity type, and deleted
 * locally once the server accepts it. History entries are written for every outcome, and a failed
 * send aborts the rest of the cycle.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.MultiCargaInicialDao;
import administrativo.atualizacaoAgendada.dao.OutboxCargaInicialClienteDao;
import administrativo.atualizacaoAgendada.dao.OutboxCargaInicialFechamentoCaixaDao;
import administrativo.atualizacaoAgendada.dao.OutboxCargaInicialFornecedorDao;
import administrativo.atualizacaoAgendada.dao.OutboxCargaInicialProdutoDao;
import administrativo.atualizacaoAgendada.dao.OutboxDao;
import administrativo.atualizacaoAgendada.endpoint.OutboxEndpoint;
import administrativo.atualizacaoAgendada.objetos.MultiLojaObjeto;
import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import conexao.welvivio.PedidoOutboxDao;

import core.permissao.Modulos;

import java.util.List;
import java.util.Locale;

/**
 * Sends this store's local outbox events to the Welvivio server. Each cycle first queues any
 * pending initial-load batches, then walks the local queue once.
 */
public class OutboxSincronizacaoService {

    /**
     * Entity-type tags matched against OutboxObjeto.getTipoEntidade; avaliarEnvio lowercases the
     * incoming type before its switch, so these values must stay lowercase to be reachable there.
     */
    private static final String TIPO_PRODUTO = "tbl_produto";
    private static final String TIPO_PEDIDO = "tbl_pedido";
    private static final String TIPO_TRANSFERENCIA_PEDIDO = "multi_transf_pedido";
    private static final String TIPO_FECHAMENTO_CAIXA = "tbl_fechamentocx";
    private static final String TIPO_ENTRADA_ESTOQUE = "multi_entrada_estoque";
    private static final String TIPO_CLIENTE = "tbl_cliente";
    private static final String TIPO_FORNECEDOR = "tbl_fornecedor";
    /**
     * Upper bound on records each gerarProximoLote call may queue per cycle; clients and suppliers
     * share this one value.
     */
    private static final int TAMANHO_LOTE_INICIAL_PESSOAS = 100;
    private static final int TAMANHO_LOTE_INICIAL_PEDIDOS = 100;
    private static final int TAMANHO_LOTE_INICIAL_FECHAMENTOS = 100;

    /**
     * Collaborators are either built by the public constructor or injected through the
     * package-private one; none is replaced after construction.
     */
    private final OutboxDao dao;
    private final MultiCargaInicialDao cargaInicialDao;
    private final OutboxCargaInicialClienteDao cargaInicialClienteDao;
    private final OutboxCargaInicialFornecedorDao cargaInicialFornecedorDao;
    private final OutboxCargaInicialFechamentoCaixaDao cargaInicialFechamentoCaixaDao;
    private final OutboxCargaInicialProdutoDao cargaInicialProdutoDao;
    private final PedidoOutboxDao pedidoOutboxDao;
    private final OutboxEndpoint endpoint;
    private final MultiEventoHistoricoService historicoService;

    public OutboxSincronizacaoService() {
        this(new OutboxDao(),
                new MultiCargaInicialDao(),
                new OutboxCargaInicialClienteDao(),
                new OutboxCargaInicialFornecedorDao(),
                new OutboxCargaInicialFechamentoCaixaDao(),
                new OutboxCargaInicialProdutoDao(),
                new PedidoOutboxDao(),
                new OutboxEndpoint(),
                new MultiEventoHistoricoService());
    }

    /**
     * Stores the arguments as given with no null checks, and every field is dereferenced unguarded
     * once the Welvivio module is enabled.
     */
    OutboxSincronizacaoService(OutboxDao dao,
                               MultiCargaInicialDao cargaInicialDao,
                               OutboxCargaInicialClienteDao cargaInicialClienteDao,
                               OutboxCargaInicialFornecedorDao cargaInicialFornecedorDao,
                               OutboxCargaInicialFechamentoCaixaDao cargaInicialFechamentoCaixaDao,
                               OutboxCargaInicialProdutoDao cargaInicialProdutoDao,
                               PedidoOutboxDao pedidoOutboxDao,
                               OutboxEndpoint endpoint,
                               MultiEventoHistoricoService historicoService) {
        this.dao = dao;
        this.cargaInicialDao = cargaInicialDao;
        this.cargaInicialClienteDao = cargaInicialClienteDao;
        this.cargaInicialFornecedorDao = cargaInicialFornecedorDao;
        this.cargaInicialFechamentoCaixaDao = cargaInicialFechamentoCaixaDao;
        this.cargaInicialProdutoDao = cargaInicialProdutoDao;
        this.pedidoOutboxDao = pedidoOutboxDao;
        this.endpoint = endpoint;
        this.historicoService = historicoService;
    }

    /**
     * Returns true when the Welvivio module is off, when there is nothing to send, or when the
     * cycle ends with no invalid events. Events held back for missing permission do not make it
     * return false. It returns false on any invalid event or on any exception, including a failed
     * send.
     */
    public boolean sincronizar() {
        if (!Modulos.isWELVIVIO()) return true;
        try {
            // The system id is read from shared static context, so it must be set before this
            // runs; a null or blank value aborts the cycle through the outer catch.
            String idSistema = AdministrativoContext.idSistema;
            if (idSistema == null || idSistema.isBlank()) {
                throw new IllegalStateException("idSistema nao encontrado para enviar outbox");
            }

            // The store record is fetched from the server on every cycle, so permission changes on
            // the server take effect on the next call; a null record or missing group id aborts
            // before anything is queued or sent.
            MultiLojaObjeto multiLoja = endpoint.buscarMultiLoja(idSistema);
            if (multiLoja == null) {
                throw new IllegalStateException("Loja não cadastrada no servidor Welvivio para o idSistema " + idSistema);
            }
            if (multiLoja.getIdGrupo() == null) {
                throw new IllegalStateException("idGrupo nao encontrado para o idSistema " + idSistema);
            }

            // These run before listarLocal, so rows they add to the local outbox can be read and
            // sent in this same cycle. An exception in any of them skips all sending for the
            // cycle.
            prepararCargaInicialProdutos(idSistema, multiLoja);
            prepararCargaInicialClientes(idSistema, multiLoja);
            prepararCargaInicialFornecedores(idSistema, multiLoja);
            prepararCargaInicialPedidos(idSistema, multiLoja);
            prepararCargaInicialFechamentos(idSistema, multiLoja);
            List<OutboxObjeto> locais = dao.listarLocal();

            // Returning here also skips the old-product cleanup further down.
            if (locais.isEmpty()) {
                System.out.println("[Outbox] Sincronizacao OK. Sem registros locais para enviar.");
                return true;
            }

            int enviados = 0;
            int removidosLocais = 0;
            int outraOrigemRemovidos = 0;
            int aguardandoPermissao = 0;
            int eventosInvalidos = 0;
            for (OutboxObjeto local : locais) {
                // UUIDs are compared in lowercase; when the row has none, the DAO is asked to
                // ensure one. If that still yields nothing, the event is silently skipped: no
                // history entry, no counter, and it stays queued.
                String uuidLocal = normalizarUuid(local.getEntidadeUuid());
                if (uuidLocal == null) {
                    uuidLocal = normalizarUuid(dao.garantirEntidadeUuid(local.getIdOutbox()));
                    if (uuidLocal == null) {
                        continue;
                    }
                    local.setEntidadeUuid(uuidLocal);
                }
                // An event stamped with another store's id is logged as IGNORADO and deleted. It
                // counts toward both the removed and the other-origin totals. A null or blank
                // origin counts as this store.
                if (!isRegistroDaLojaAtual(local, idSistema)) {
                    historicoService.registrar(local, "ENVIO", "TRANSMISSAO", "IGNORADO", null,
                            "Evento removido porque pertence a outra loja de origem", null);
                    dao.excluirPorId(local.getIdOutbox());
                    removidosLocais++;
                    outraOrigemRemovidos++;
                    continue;
                }

                // SEM_PERMISSAO events stay queued as PENDENTE and are retried on later cycles
                // without affecting the return value. EVENTO_INVALIDO events stay queued as ERRO
                // and make the cycle report COM ERRO and return false.
                AvaliacaoEnvio avaliacao = avaliarEnvio(local, multiLoja);
                if (avaliacao.situacao() == SituacaoEnvio.SEM_PERMISSAO) {
                    historicoService.registrar(local, "ENVIO", "TRANSMISSAO", "PENDENTE", destinoDescricao(local),
                            avaliacao.mensagem(), null);
                    aguardandoPermissao++;
                    continue;
                }
                if (avaliacao.situacao() == SituacaoEnvio.EVENTO_INVALIDO) {
                    historicoService.registrar(local, "ENVIO", "TRANSMISSAO", "ERRO", destinoDescricao(local),
                            avaliacao.mensagem(), null);
                    eventosInvalidos++;
                    continue;
                }

                // Origin and group are filled only after the checks above, on the in-memory object
                // that is then sent, so the payload always carries this store's group and id when
                // they were missing.
                prepararOrigem(local, multiLoja, idSistema);
                historicoService.registrar(local, "ENVIO", "TRANSMISSAO", "PENDENTE", destinoDescricao(local),
                        "Enviando evento ao servidor Welvivio", null);
                // A send failure is logged as ERRO and rethrown, which ends the loop. Later events
                // in the list are not attempted this cycle, and the outer catch returns false. The
                // failed event is kept because deletion happens only after a successful send.
                try {
                    ResultadoEnvio resultado = enviarParaServidor(local);
                    historicoService.registrar(local, "ENVIO", "TRANSMISSAO", "SUCESSO", destinoDescricao(local),
                            "Evento aceito pelo servidor Welvivio", null);
                    if (resultado.excluirLocal()) {
                        dao.excluirPorId(local.getIdOutbox());
                        removidosLocais++;
                    }
                    enviados++;
                } catch (Exception e) {
                    historicoService.registrar(local, "ENVIO", "TRANSMISSAO", "ERRO", destinoDescricao(local),
                            "Falha ao enviar evento: " + mensagemErro(e), e);
                    throw e;
                }
            }

            // Old products are pruned only when no invalid event was seen; otherwise the count
            // reported is 0.
            int produtosAntigosRemovidos = eventosInvalidos == 0
                    ? dao.excluirProdutosAntigosMantendoMaisRecentes()
                    : 0;

            String statusCiclo = eventosInvalidos == 0 ? "OK" : "COM ERRO";
            System.out.println("[Outbox] Sincronizacao " + statusCiclo
                    + ". Enviados: " + enviados
                    + ". Removidos locais: " + removidosLocais
                    + ". Produtos antigos removidos: " + produtosAntigosRemovidos
                    + ". Outra origem removidos: " + outraOrigemRemovidos
                    + ". Aguardando permissao: " + aguardandoPermissao
                    + ". Eventos invalidos mantidos: " + eventosInvalidos);
            return eventosInvalidos == 0;
        } catch (Exception e) {
            historicoService.registrarErroSistema("ENVIO", "TRANSMISSAO",
                    "Ciclo de envio interrompido: " + mensagemErro(e), e);
            System.err.println("[Outbox] Erro ao sincronizar: " + e.getMessage());
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * The product initial load is all-or-nothing here, not batched. It runs only when produtoPost
     * is TRUE (null counts as off) and no load marker exists for tbl_produto. Once a marker
     * exists, this call never generates again.
     */
    private void prepararCargaInicialProdutos(String idSistema, MultiLojaObjeto multiLoja) throws Exception {
        if (!Boolean.TRUE.equals(multiLoja.getProdutoPost())) return;
        if (cargaInicialDao.existe(TIPO_PRODUTO)) return;

        int gerados = cargaInicialProdutoDao.gerarProdutos(idSistema, multiLoja.getIdGrupo());
        System.out.println("[Outbox] Carga inicial de produtos preparada. Registros locais gerados: " + gerados);
    }

    /**
     * Clients are queued in batches of at most 100 per cycle. While the previous batch still
     * awaits sending, nothing new is generated. A log line is printed only when rows were
     * generated or the load reports completion.
     */
    private void prepararCargaInicialClientes(String idSistema, MultiLojaObjeto multiLoja) throws Exception {
        if (!Boolean.TRUE.equals(multiLoja.getClientePost())) {
            return;
        }

        OutboxCargaInicialClienteDao.CargaInicialClienteResultado resultado =
                cargaInicialClienteDao.gerarProximoLote(idSistema, multiLoja.getIdGrupo(), TAMANHO_LOTE_INICIAL_PESSOAS);
        if (resultado.aguardandoEnvio()) {
            System.out.println("[Outbox] Carga inicial de clientes aguardando o envio do lote atual.");
            return;
        }
        if (resultado.gerados() > 0 || resultado.concluida()) {
            System.out.println("[Outbox] Carga inicial de clientes. Registros locais gerados: "
                    + resultado.gerados()
                    + ". Ultimo cadastro: " + resultado.ultimoId()
                    + ". Concluida: " + resultado.concluida());
        }
    }

    /**
     * Same batching rules as clients, using the supplier flag and DAO.
     */
    private void prepararCargaInicialFornecedores(String idSistema, MultiLojaObjeto multiLoja) throws Exception {
        if (!Boolean.TRUE.equals(multiLoja.getFornecedorPost())) {
            return;
        }

        OutboxCargaInicialFornecedorDao.CargaInicialFornecedorResultado resultado =
                cargaInicialFornecedorDao.gerarProximoLote(idSistema, multiLoja.getIdGrupo(), TAMANHO_LOTE_INICIAL_PESSOAS);
        if (resultado.aguardandoEnvio()) {
            System.out.println("[Outbox] Carga inicial de fornecedores aguardando o envio do lote atual.");
            return;
        }
        if (resultado.gerados() > 0 || resultado.concluida()) {
            System.out.println("[Outbox] Carga inicial de fornecedores. Registros locais gerados: "
                    + resultado.gerados()
                    + ". Ultimo cadastro: " + resultado.ultimoId()
                    + ". Concluida: " + resultado.concluida());
        }
    }

    /**
     * Orders follow the same batching. Once the DAO reports the initial load concluded, that same
     * cycle and every later one also queues the next batch of order changes.
     */
    private void prepararCargaInicialPedidos(String idSistema, MultiLojaObjeto multiLoja) throws Exception {
        if (!Boolean.TRUE.equals(multiLoja.getPedidoPost())) {
            return;
        }

        PedidoOutboxDao.CargaInicialPedidoResultado resultado =
                pedidoOutboxDao.gerarProximoLote(idSistema, multiLoja.getIdGrupo(), TAMANHO_LOTE_INICIAL_PEDIDOS);
        if (resultado.aguardandoEnvio()) {
            System.out.println("[Outbox] Carga inicial de pedidos aguardando o envio do lote atual.");
            return;
        }
        if (resultado.gerados() > 0 || resultado.concluida()) {
            System.out.println("[Outbox] Carga inicial de pedidos. Registros locais gerados: "
                    + resultado.gerados()
                    + ". Ultimo pedido: " + resultado.ultimoId()
                    + ". Concluida: " + resultado.concluida());
        }

        if (resultado.concluida()) {
            prepararAlteracoesPedidos(idSistema);
        }
    }

    /**
     * Queues order changes in batches of at most 100. Unlike the initial loads, no group id is
     * passed, and a log line is printed only when rows were generated.
     */
    private void prepararAlteracoesPedidos(String idSistema) throws Exception {
        PedidoOutboxDao.AlteracoesPedidoResultado resultado =
                pedidoOutboxDao.gerarProximoLoteAlteracoes(idSistema, TAMANHO_LOTE_INICIAL_PEDIDOS);
        if (resultado.aguardandoEnvio()) {
            System.out.println("[Outbox] Alterações de pedidos aguardando o envio do lote atual.");
            return;
        }
        if (resultado.gerados() > 0) {
            System.out.println("[Outbox] Alterações de pedidos preparadas. Registros locais gerados: "
                    + resultado.gerados()
                    + ". Último controle: " + resultado.ultimoControle());
        }
    }

    /**
     * Cash-register closings use the same batching and log rules as clients, gated by
     * fechamentoCaixaPost.
     */
    private void prepararCargaInicialFechamentos(String idSistema, MultiLojaObjeto multiLoja) throws Exception {
        if (!Boolean.TRUE.equals(multiLoja.getFechamentoCaixaPost())) {
            return;
        }

        OutboxCargaInicialFechamentoCaixaDao.CargaInicialFechamentoCaixaResultado resultado =
                cargaInicialFechamentoCaixaDao.gerarProximoLote(idSistema, multiLoja.getIdGrupo(), TAMANHO_LOTE_INICIAL_FECHAMENTOS);
        if (resultado.aguardandoEnvio()) {
            System.out.println("[Outbox] Carga inicial de fechamentos aguardando o envio do lote atual.");
            return;
        }
        if (resultado.gerados() > 0 || resultado.concluida()) {
            System.out.println("[Outbox] Carga inicial de fechamentos. Registros locais gerados: "
                    + resultado.gerados()
                    + ". Ultimo fechamento: " + resultado.ultimoId()
                    + ". Concluida: " + resultado.concluida());
        }
    }

    /**
     * Null or blank becomes null; anything else is lowercased with Locale.ROOT so results do not
     * depend on the default locale, e.g. "AB-12" becomes "ab-12".
     */
    private String normalizarUuid(String uuid) {
        return uuid == null || uuid.isBlank() ? null : uuid.toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps only the last four characters: "abcdef12" gives "****ef12", "abcd" gives "****", and
     * null or blank gives "vazio".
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

    /**
     * A null or blank origin counts as this store, matching how prepararOrigem later stamps such
     * events with idSistema.
     */
    private boolean isRegistroDaLojaAtual(OutboxObjeto outbox, String idSistema) {
        String origem = outbox.getIdSistemaOrigem();
        return origem == null || origem.isBlank() || origem.equals(idSistema);
    }

    /**
     * The type predicates compare case-insensitively, so "TBL_PRODUTO" matches as well.
     */
    private boolean isProduto(OutboxObjeto outbox) {
        return TIPO_PRODUTO.equalsIgnoreCase(outbox.getTipoEntidade());
    }

    private boolean isTransferenciaPedido(OutboxObjeto outbox) {
        return TIPO_TRANSFERENCIA_PEDIDO.equalsIgnoreCase(outbox.getTipoEntidade());
    }

    private boolean isFechamentoCaixa(OutboxObjeto outbox) {
        return TIPO_FECHAMENTO_CAIXA.equalsIgnoreCase(outbox.getTipoEntidade());
    }

    private boolean isPedido(OutboxObjeto outbox) {
        return TIPO_PEDIDO.equalsIgnoreCase(outbox.getTipoEntidade());
    }

    private boolean isObdeVia(OutboxObjeto outbox) {
        return TIPO_ENTRADA_ESTOQUE.equalsIgnoreCase(outbox.getTipoEntidade());
    }

    private boolean isCliente(OutboxObjeto outbox) {
        return TIPO_CLIENTE.equalsIgnoreCase(outbox.getTipoEntidade());
    }

    private boolean isFornecedor(OutboxObjeto outbox) {
        return TIPO_FORNECEDOR.equalsIgnoreCase(outbox.getTipoEntidade());
    }

    /**
     * Checks run in this order, and any type not listed falls through to criarServidor, which
     * includes tbl_produto events. Every branch returns ResultadoEnvio(true), so each accepted
     * event is deleted locally. Endpoint exceptions propagate to the caller's catch.
     */
    private ResultadoEnvio enviarParaServidor(OutboxObjeto outbox) throws Exception {
        if (isTransferenciaPedido(outbox)) {
            endpoint.criarTransferenciaPedido(outbox);
            return new ResultadoEnvio(true);
        }
        if (isFechamentoCaixa(outbox)) {
            endpoint.criarFechamentoCaixa(outbox);
            return new ResultadoEnvio(true);
        }
        if (isPedido(outbox)) {
            endpoint.criarPedido(outbox);
            return new ResultadoEnvio(true);
        }
        if (isObdeVia(outbox)) {
            endpoint.criarObdeVia(outbox);
            return new ResultadoEnvio(true);
        }
        if (isCliente(outbox)) {
            endpoint.criarCliente(outbox);
            return new ResultadoEnvio(true);
        }
        if (isFornecedor(outbox)) {
            endpoint.criarFornecedor(outbox);
            return new ResultadoEnvio(true);
        }
        endpoint.criarServidor(outbox);
        return new ResultadoEnvio(true);
    }

    /**
     * Joins the destination list, e.g. ["a", "b"] becomes "a, b". When the list is null or empty,
     * destinoModo is returned, which may itself be null.
     */
    private String destinoDescricao(OutboxObjeto outbox) {
        if (outbox.getDestinos() != null && !outbox.getDestinos().isEmpty()) {
            return String.join(", ", outbox.getDestinos());
        }
        return outbox.getDestinoModo();
    }

    /**
     * Falls back to the exception's simple class name, such as "NullPointerException", when the
     * message is null or blank, so history text is never empty.
     */
    private String mensagemErro(Exception e) {
        return e.getMessage() == null || e.getMessage().isBlank()
                ? e.getClass().getSimpleName()
                : e.getMessage();
    }

    /**
     * The entity is lowercased and the event uppercased, so "TBL_Cliente"/"novo" matches
     * tbl_cliente/NOVO. Only NOVO is accepted for transfers, closings and stock entries.
     * tbl_pedido accepts ATUALIZADO but checks it against the post flag, not a put flag. Any other
     * pair is invalid.
     */
    private AvaliacaoEnvio avaliarEnvio(OutboxObjeto outbox, MultiLojaObjeto multiLoja) {
        String tipoEntidade = outbox.getTipoEntidade();
        String tipoEvento = outbox.getTipoEvento();
        if (tipoEntidade == null || tipoEntidade.isBlank() || tipoEvento == null || tipoEvento.isBlank()) {
            return AvaliacaoEnvio.invalido("Evento mantido na fila porque o tipo da entidade ou do evento não foi informado");
        }

        String entidade = tipoEntidade.toLowerCase(Locale.ROOT);
        String evento = tipoEvento.toUpperCase(Locale.ROOT);
        return switch (entidade) {
            case TIPO_PRODUTO -> switch (evento) {
                case "NOVO" -> avaliarPermissao(multiLoja.getProdutoPost(), "enviar produtos novos");
                case "ATUALIZADO" -> avaliarPermissao(multiLoja.getProdutoPut(), "enviar atualizações de produtos");
                default -> eventoInvalido(tipoEntidade, tipoEvento);
            };
            case TIPO_TRANSFERENCIA_PEDIDO -> switch (evento) {
                case "NOVO" -> avaliarPermissao(multiLoja.getTransfPedidoPost(), "enviar transferências de pedidos");
                default -> eventoInvalido(tipoEntidade, tipoEvento);
            };
            case TIPO_FECHAMENTO_CAIXA -> switch (evento) {
                case "NOVO" -> avaliarPermissao(multiLoja.getFechamentoCaixaPost(), "enviar fechamentos de caixa");
                default -> eventoInvalido(tipoEntidade, tipoEvento);
            };
            case TIPO_PEDIDO -> switch (evento) {
                case "NOVO", "ATUALIZADO" -> avaliarPermissao(multiLoja.getPedidoPost(), "enviar pedidos");
                default -> eventoInvalido(tipoEntidade, tipoEvento);
            };
            case TIPO_ENTRADA_ESTOQUE -> switch (evento) {
                case "NOVO" -> avaliarPermissao(multiLoja.getObdeViaPost(), "enviar entradas de estoque");
                default -> eventoInvalido(tipoEntidade, tipoEvento);
            };
            case TIPO_CLIENTE -> switch (evento) {
                case "NOVO" -> avaliarPermissao(multiLoja.getClientePost(), "enviar clientes novos");
                case "ATUALIZADO" -> avaliarPermissao(multiLoja.getClientePut(), "enviar atualizações de clientes");
                default -> eventoInvalido(tipoEntidade, tipoEvento);
            };
            case TIPO_FORNECEDOR -> switch (evento) {
                case "NOVO" -> avaliarPermissao(multiLoja.getFornecedorPost(), "enviar fornecedores novos");
                case "ATUALIZADO" -> avaliarPermissao(multiLoja.getFornecedorPut(), "enviar atualizações de fornecedores");
                default -> eventoInvalido(tipoEntidade, tipoEvento);
            };
            default -> eventoInvalido(tipoEntidade, tipoEvento);
        };
    }

    /**
     * A null flag counts as disabled, so the event waits until the server explicitly enables the
     * operation.
     */
    private AvaliacaoEnvio avaliarPermissao(Boolean habilitada, String operacao) {
        return Boolean.TRUE.equals(habilitada)
                ? AvaliacaoEnvio.permitido()
                : AvaliacaoEnvio.semPermissao("Evento mantido na fila enquanto a permissão para " + operacao
                + " estiver desabilitada");
    }

    private AvaliacaoEnvio eventoInvalido(String tipoEntidade, String tipoEvento) {
        return AvaliacaoEnvio.invalido("Evento mantido na fila porque não é suportado para envio: entidade="
                + tipoEntidade + ", evento=" + tipoEvento);
    }

    /**
     * A group id that is null or not positive (e.g. 0) is replaced by the store's group. A null or
     * blank origin is replaced by idSistema. Values already present are left as they are.
     */
    private void prepararOrigem(OutboxObjeto outbox, MultiLojaObjeto multiLoja, String idSistema) {
        if (outbox.getIdGrupo() == null || outbox.getIdGrupo() <= 0) {
            outbox.setIdGrupo(multiLoja.getIdGrupo());
        }
        if (outbox.getIdSistemaOrigem() == null || outbox.getIdSistemaOrigem().isBlank()) {
            outbox.setIdSistemaOrigem(idSistema);
        }
    }

    /**
     * PERMITIDO sends the event, SEM_PERMISSAO leaves it queued without failing the cycle, and
     * EVENTO_INVALIDO leaves it queued and fails the cycle.
     */
    private enum SituacaoEnvio {
        PERMITIDO,
        SEM_PERMISSAO,
        EVENTO_INVALIDO
    }

    /**
     * The message is null only for PERMITIDO; the other two situations always carry the text
     * written to history.
     */
    private record AvaliacaoEnvio(SituacaoEnvio situacao, String mensagem) {
        private static AvaliacaoEnvio permitido() {
            return new AvaliacaoEnvio(SituacaoEnvio.PERMITIDO, null);
        }

        private static AvaliacaoEnvio semPermissao(String mensagem) {
            return new AvaliacaoEnvio(SituacaoEnvio.SEM_PERMISSAO, mensagem);
        }

        private static AvaliacaoEnvio invalido(String mensagem) {
            return new AvaliacaoEnvio(SituacaoEnvio.EVENTO_INVALIDO, mensagem);
        }
    }

    /**
     * Tells the caller whether to delete the local outbox row after a successful send.
     */
    private record ResultadoEnvio(boolean excluirLocal) {
    }
}
