package lorlanex.controller;

import java.util.List;
import java.util.Optional;

/** Resultado tipado de uma consulta que nunca deve escolher uma posição livremente. */
final class ResultadoBuscaExata<T> {

  private final List<T> encontrados;

  /**
   * The list is an immutable copy, so later changes to the caller's list have no effect here.
   * List.copyOf also rejects null elements.
   */
  private ResultadoBuscaExata(List<T> encontrados) {
    this.encontrados = List.copyOf(encontrados);
  }

  static <T> ResultadoBuscaExata<T> de(List<T> encontrados) {
    return new ResultadoBuscaExata<>(encontrados);
  }

  boolean ambiguo() {
    return encontrados.size() > 1;
  }

  /**
   * Empty both when nothing matched and when the match is ambiguous. Check ambiguo() to tell the
   * two apart.
   */
  Optional<T> unico() {
    return encontrados.size() == 1 ? Optional.of(encontrados.get(0)) : Optional.empty();
  }
}
