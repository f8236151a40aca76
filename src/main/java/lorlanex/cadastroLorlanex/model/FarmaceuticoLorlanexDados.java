/*
 * Record for the pharmacist in slot 1 (principal) or slot 2 (substitute). The compact constructor
 * trims the text fields, lowercases the e-mail and turns null into empty, so later checks can call
 * isBlank with no null test. validarParaTransmissao builds a fresh validated copy through
 * ValidacaoLorlanex, and descricaoAuditoria depends on it.
 */
package lorlanex.cadastroLorlanex.model;

import java.util.Locale;

import lorlanex.core.ValidacaoLorlanex;

/** Dados de um farmacêutico responsável slot 1 principal e slot 2 substituto. */
public record FarmaceuticoLorlanexDados(int id, String nome, String cpf, String email, boolean senhaCadastrada) {

  /**
   * senhaCadastrada defaults to false.
   */
  public FarmaceuticoLorlanexDados(int id, String nome, String cpf, String email) {
    this(id, nome, cpf, email, false);
  }

  public FarmaceuticoLorlanexDados {
    nome = nome == null ? "" : nome.trim();
    cpf = cpf == null ? "" : cpf.trim();
    email = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * True when any one text field has content, so a record holding only an id counts as not
   * registered.
   */
  public boolean cadastrado() {
    return !nome.isBlank() || !cpf.isBlank() || !email.isBlank();
  }

  public boolean principal() {
    return id == 1;
  }

  /**
   * Returns a new instance and leaves this one unchanged. The name is uppercased only after the
   * required-text check, and the error label depends on the slot.
   */
  public FarmaceuticoLorlanexDados validarParaTransmissao() {
    if (id != 1 && id != 2) {
      throw new IllegalArgumentException("Responsável técnico LORLANEX inválido.");
    }
    return new FarmaceuticoLorlanexDados(
        id,
        ValidacaoLorlanex.textoObrigatorio(
                nome,
                principal()
                    ? "Nome do responsável técnico"
                    : "Nome do farmacêutico substituto")
            .toUpperCase(Locale.ROOT),
        ValidacaoLorlanex.cpf(cpf),
        ValidacaoLorlanex.email(email),
        senhaCadastrada);
  }

  public String perfil() {
    return principal() ? "Responsável técnico principal" : "Farmacêutico substituto";
  }

  /** Identificação do RT, já validada, para registro de auditoria. */
  public String descricaoAuditoria() {
    // Validation runs first, so the audit text carries the bare CPF digits and the uppercased
    // name, and an incomplete record throws instead of being logged.
    FarmaceuticoLorlanexDados validado = validarParaTransmissao();
    return "RT[id="
        + validado.id
        + "; cpf="
        + validado.cpf
        + "; nome="
        + validado.nome
        + "; email="
        + validado.email
        + "]";
  }
}
