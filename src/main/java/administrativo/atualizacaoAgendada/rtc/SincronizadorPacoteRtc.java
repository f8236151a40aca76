/*
 * Runs one synchronization round: it reads the local version and ETag and asks the endpoint
 * whether anything changed. Depending on the answer, it validates and stores a new package,
 * records that nothing changed, or disables the local package. The validator runs before the
 * storage is touched, so a package that fails any check is never applied. Any failure is logged,
 * written to the storage as an error when possible, and rethrown to the caller.
 */
package administrativo.atualizacaoAgendada.rtc;

import java.util.Objects;

/**
 * Sincroniza o pacote RTC remoto com o armazenamento local.
 */
public final class SincronizadorPacoteRtc {
  private final PacoteRtcEndpoint endpoint;
  private final ArmazenamentoPacoteRtc armazenamento;
  private final ValidadorPacoteRtc validador;

  /**
   * Cria o sincronizador.
   */
  public SincronizadorPacoteRtc(
      PacoteRtcEndpoint endpoint,
      ArmazenamentoPacoteRtc armazenamento,
      ValidadorPacoteRtc validador) {
    this.endpoint = Objects.requireNonNull(endpoint);
    this.armazenamento = Objects.requireNonNull(armazenamento);
    this.validador = Objects.requireNonNull(validador);
  }

  /**
   * Consulta o servidor e aplica o pacote quando houver novidade validada;
   * falhas sao registradas no armazenamento e relancadas.
   */
  public Resultado sincronizar(String idSistema, String token, String versaoAplicacao) throws Exception {
    try {
      // The stored version and ETag are sent with the query so the server can answer with no
      // change, and the same version is reported back in that case.
      ArmazenamentoPacoteRtc.Estado estado = armazenamento.estado();
      System.out.println("[RTC] sincronizacao.estadoLocal | versaoAtual=" + estado.versao()
          + " etag=" + valorLog(estado.etag()));
      PacoteRtcEndpoint.Consulta consulta =
          endpoint.consultar(idSistema, token, estado.versao(), estado.etag());
      // When the status is not a new package, the package may be absent, so the log falls back to
      // "null" and zero rules instead of dereferencing it.
      System.out.println("[RTC] sincronizacao.consulta | status=" + consulta.status()
          + " etagResposta=" + valorLog(consulta.etag())
          + " pacoteVersao=" + (consulta.pacote() == null ? "null"
          : consulta.pacote().versao())
          + " regras="
          + (consulta.pacote() == null ? 0 : consulta.pacote().regras().size()));
      return switch (consulta.status()) {
        case NOVO_PACOTE -> {
          validador.validar(consulta.pacote(), versaoAplicacao);
          System.out.println("[RTC] sincronizacao.aplicarPacote | versao="
              + consulta.pacote().versao() + " regras="
              + consulta.pacote().regras().size());
          // The response ETag is stored together with the package it came with.
          armazenamento.aplicar(consulta.pacote(), consulta.etag());
          yield new Resultado(
              Status.ATUALIZADO,
              consulta.pacote().versao(),
              consulta.pacote().regras().size());
        }
        case SEM_ALTERACAO -> {
          System.out.println("[RTC] sincronizacao.semAlteracao | versaoAtual="
              + estado.versao());
          armazenamento.registrarSemAlteracao(consulta.etag());
          yield new Resultado(Status.SEM_ALTERACAO, estado.versao(), 0);
        }
        case DESATIVADO -> {
          System.out.println("[RTC] sincronizacao.desativado | servidorSemPacoteAtivo=true");
          armazenamento.desativar();
          // Version and rule count are reported as zero because no package is active.
          yield new Resultado(Status.DESATIVADO, 0, 0);
        }
      };
    } catch (Exception e) {
      System.out.println("[RTC] sincronizacao.erro | " + mensagem(e));
      // If recording the error also fails, that failure is attached as suppressed, so the caller
      // still receives the original exception.
      try {
        armazenamento.registrarErro(mensagem(e));
      } catch (Exception falhaRegistro) {
        e.addSuppressed(falhaRegistro);
      }
      throw e;
    }
  }

  /**
   * Mensagem da excecao ou, se vazia, o nome simples da classe.
   */
  private static String mensagem(Exception e) {
    String mensagem = e.getMessage();
    return mensagem == null || mensagem.isBlank()
        ? e.getClass().getSimpleName() : mensagem;
  }

  private static String valorLog(String valor) {
    return valor == null || valor.isBlank() ? "null" : valor;
  }

  public enum Status { ATUALIZADO, SEM_ALTERACAO, DESATIVADO }

  public record Resultado(Status status, long versao, int quantidadeRegras) {}
}
