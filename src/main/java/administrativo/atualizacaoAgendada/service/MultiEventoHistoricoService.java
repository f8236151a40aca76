/*
 * Builds MultiEventoHistorico records and hands each to the DAO in one of two shapes. registrar
 * copies the identifying fields from an outbox entry when one is given and asks the DAO for the
 * attempt number. registrarErroSistema is registrar with no outbox and status ERRO.
 * registrarResumo writes a cycle summary with attempt 1 and empty JSON data. Both shapes turn a
 * throwable into stack-trace text capped at 12000 characters.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import conexao.welvivio.MultiEventoHistorico;
import conexao.welvivio.MultiEventoHistoricoDao;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes entries to the Welvivio event history. Any failure is logged and swallowed, so
 * recording history never breaks the caller's flow.
 */
public class MultiEventoHistoricoService {

    /**
     * Values passed as the direcao argument.
     */
    public static final String ENVIO = "ENVIO";
    public static final String RECEBIMENTO = "RECEBIMENTO";
    public static final String SISTEMA = "SISTEMA";

    /**
     * Values passed as the etapa argument.
     */
    public static final String FILA = "FILA";
    public static final String TRANSMISSAO = "TRANSMISSAO";
    public static final String APLICACAO = "APLICACAO";

    /**
     * Values passed as the status argument. PENDENTE also changes how the attempt number is
     * obtained.
     */
    public static final String PENDENTE = "PENDENTE";
    public static final String SUCESSO = "SUCESSO";
    public static final String ERRO = "ERRO";
    public static final String IGNORADO = "IGNORADO";

    private final MultiEventoHistoricoDao dao;

    public MultiEventoHistoricoService() {
        this(new MultiEventoHistoricoDao());
    }

    MultiEventoHistoricoService(MultiEventoHistoricoDao dao) {
        this.dao = dao;
    }

    public void registrar(OutboxObjeto outbox,
                          String direcao,
                          String etapa,
                          String status,
                          String idSistemaDestino,
                          String mensagem,
                          Throwable erro) {
        try {
            MultiEventoHistorico evento = new MultiEventoHistorico();
            if (outbox != null) {
                evento.setIdOutbox(outbox.getIdOutbox());
                evento.setEntidadeUuid(outbox.getEntidadeUuid());
                evento.setTipoEntidade(outbox.getTipoEntidade());
                evento.setTipoEvento(outbox.getTipoEvento());
                evento.setIdGrupo(outbox.getIdGrupo());
                evento.setIdSistemaOrigem(outbox.getIdSistemaOrigem());
                evento.setDestinoModo(outbox.getDestinoModo());
                evento.setDestinos(outbox.getDestinos());
                // A missing payload is stored as "{}" rather than null, the same value
                // registrarResumo always writes.
                evento.setDadosEvento(outbox.getDadosEvento() == null
                        ? "{}" : outbox.getDadosEvento().toString());
            }
            evento.setDirecao(direcao);
            evento.setEtapa(etapa);
            evento.setStatus(status);
            evento.setIdSistemaDestino(idSistemaDestino);
            evento.setMensagem(mensagem);
            evento.setErroDetalhes(detalhesErro(erro));
            evento.setTentativa(tentativa(outbox, direcao, etapa, status));
            dao.registrar(evento);
        } catch (Exception ignored) {
            System.err.println("[Outbox][Historico] Não foi possível registrar o evento: "
                    + ignored.getMessage());
        }
    }

    public void registrarErroSistema(String direcao, String etapa, String mensagem, Throwable erro) {
        registrar(null, direcao, etapa, ERRO, null, mensagem, erro);
    }

    public void registrarResumo(String tipoEntidade,
                                String tipoEvento,
                                Integer idGrupo,
                                String idSistemaOrigem,
                                String direcao,
                                String etapa,
                                String status,
                                String mensagem,
                                Throwable erro) {
        try {
            MultiEventoHistorico evento = new MultiEventoHistorico();
            evento.setTipoEntidade(tipoEntidade);
            evento.setTipoEvento(tipoEvento);
            evento.setIdGrupo(idGrupo);
            evento.setIdSistemaOrigem(idSistemaOrigem);
            evento.setDirecao(direcao);
            evento.setEtapa(etapa);
            evento.setStatus(status);
            evento.setTentativa(1);
            evento.setMensagem(mensagem);
            evento.setErroDetalhes(detalhesErro(erro));
            evento.setDadosEvento("{}");
            dao.registrar(evento);
        } catch (Exception ignored) {
            System.err.println("[Outbox][Historico] Não foi possível registrar o resumo: "
                    + ignored.getMessage());
        }
    }

    /**
     * Without an outbox the attempt is 1. A PENDENTE event takes the DAO's next attempt number for
     * that entity UUID, direction and stage. Any other status takes the DAO's current number for
     * the same key. A DAO failure also falls back to 1, so the event is still written.
     */
    private int tentativa(OutboxObjeto outbox, String direcao, String etapa, String status) {
        if (outbox == null) {
            return 1;
        }
        try {
            return PENDENTE.equals(status)
                    ? dao.proximaTentativa(outbox.getEntidadeUuid(), direcao, etapa)
                    : dao.tentativaAtual(outbox.getEntidadeUuid(), direcao, etapa);
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Returns null when there is no throwable, so such events store no details. Otherwise the full
     * printed stack trace, including any causes, is captured.
     */
    private String detalhesErro(Throwable erro) {
        if (erro == null) {
            return null;
        }
        StringWriter texto = new StringWriter();
        erro.printStackTrace(new PrintWriter(texto));
        return limitar(texto.toString(), 12000);
    }

    /**
     * A 15000-character trace keeps its first 12000 characters plus the truncation marker, so the
     * result can exceed the limit by the marker's length. Shorter or null text passes through
     * unchanged.
     */
    private String limitar(String texto, int tamanhoMaximo) {
        if (texto != null && texto.length() > tamanhoMaximo) {
            return texto.substring(0, tamanhoMaximo) + "\n... detalhes truncados";
        }
        return texto;
    }
}
