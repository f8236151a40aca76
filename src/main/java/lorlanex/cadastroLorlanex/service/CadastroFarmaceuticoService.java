/*
 * Service between callers and CadastroFarmaceuticoDAO. Reads pass straight through. A save
 * validates both pharmacist slots before it hands the records and their password arrays to the
 * DAO, so the DAO only ever receives normalized records or an empty substitute. Loading
 * credentials turns a decryption or key mismatch into a configuration failure with instructions
 * for the user, and lets every other error through unchanged.
 */
package lorlanex.cadastroLorlanex.service;

import java.util.List;
import java.util.Optional;

import javax.crypto.AEADBadTagException;

import lorlanex.cadastroLorlanex.dao.CadastroFarmaceuticoDAO;
import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.transmissao.CategoriaFalhaLorlanex;
import lorlanex.transmissao.CredenciaisLorlanex;
import lorlanex.transmissao.DiagnosticoLorlanex;
import lorlanex.transmissao.FalhaTecnicaLorlanex;

public class CadastroFarmaceuticoService {

  private final CadastroFarmaceuticoDAO dao;

  public CadastroFarmaceuticoService() {
    this(new CadastroFarmaceuticoDAO());
  }

  /**
   * Package-private, so a DAO other than the default one can be injected.
   */
  CadastroFarmaceuticoService(CadastroFarmaceuticoDAO dao) {
    this.dao = dao;
  }

  public Optional<FarmaceuticoLorlanexDados> buscarFarmaceutico(int id) throws Exception {
    return dao.buscarFarmaceutico(id);
  }

  public List<FarmaceuticoLorlanexDados> buscarResponsaveisTecnicos() throws Exception {
    return dao.buscarResponsaveisTecnicos();
  }

  public void salvar(
      FarmaceuticoLorlanexDados principal,
      char[] senhaPrincipal,
      FarmaceuticoLorlanexDados substituto,
      char[] senhaSubstituto)
      throws Exception {
    // Both validations run before the DAO is called, so an invalid principal or substitute aborts
    // the save without touching storage. The password arrays are passed on as they are.
    dao.salvar(validarPrincipal(principal), senhaPrincipal, validarSubstituto(substituto), senhaSubstituto);
  }

  public CredenciaisLorlanex carregarCredenciaisPadrao() throws Exception {
    try {
      return dao.carregarCredenciaisPadrao();
    } catch (Exception erro) {
      // Only errors recognized as a key or tag mismatch are translated; anything else is rethrown
      // as it was.
      if (!credencialIncompativel(erro)) {
        throw erro;
      }
      // The diagnostic is recorded before the error is replaced, and the replacement keeps erro as
      // its cause.
      DiagnosticoLorlanex.falha("credenciais", "descriptografia-senha", "", false, erro);
      throw new FalhaTecnicaLorlanex(
          CategoriaFalhaLorlanex.CONFIGURACAO,
          "A senha LORLANEX armazenada foi criptografada com outra chave "
              + "ou está corrompida. Nada foi enviado à Anvisa. Abra "
              + "LORLANEX > Cadastro LORLANEX, digite novamente a senha do "
              + "responsável técnico e salve antes de tentar o envio.",
          false,
          erro);
    }
  }

  private boolean credencialIncompativel(Throwable erro) {
    // Walks the cause chain. It counts as a match when a cause is an AEADBadTagException, which
    // the JCE raises when authenticated decryption fails, or when its message contains the
    // local-key mismatch text.
    for (Throwable atual = erro; atual != null; atual = atual.getCause()) {
      if (atual instanceof AEADBadTagException
          || (atual.getMessage() != null
              && atual.getMessage()
                  .contains("chave local não corresponde à credencial LORLANEX"))) {
        return true;
      }
      // Guard against a throwable that names itself as its cause, so the loop cannot spin forever.
      if (atual.getCause() == atual) {
        return false;
      }
    }
    return false;
  }

  FarmaceuticoLorlanexDados validarPrincipal(FarmaceuticoLorlanexDados principal) {
    // The principal must be in slot 1 and fully filled in; unlike the substitute, it has no empty
    // case.
    if (principal == null || principal.id() != 1) {
      throw new IllegalArgumentException("Responsável técnico principal inválido.");
    }
    return principal.validarParaTransmissao();
  }

  FarmaceuticoLorlanexDados validarSubstituto(FarmaceuticoLorlanexDados substituto) {
    if (substituto == null || substituto.id() != 2) {
      throw new IllegalArgumentException("Farmacêutico substituto inválido.");
    }
    // A fully blank substitute is allowed and is replaced by a clean empty slot-2 record, which
    // also resets senhaCadastrada to false.
    if (!substituto.cadastrado()) {
      return new FarmaceuticoLorlanexDados(2, "", "", "");
    }
    return substituto.validarParaTransmissao();
  }
}
