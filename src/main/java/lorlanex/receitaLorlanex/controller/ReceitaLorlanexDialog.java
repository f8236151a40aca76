/*
 * Opens one FXML window for both consulting and correcting a prescription, with editando choosing
 * the mode and abrirHistorico asking the window to show the history. The window's controller gets
 * two callbacks: saving stores the result in a shared reference and closes the window, cancelling
 * only closes it. After showComEscalaDaOrigem returns, the stored result is handed back as an
 * Optional, which stays empty when nothing was saved; the view mode ignores it.
 */
package lorlanex.receitaLorlanex.controller;

import norvotor.ui.util.JanelaAuxiliar;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.stage.Stage;
import javafx.stage.Window;

import lorlanex.receitaLorlanex.model.ReceitaLorlanex;

/** Abre a tela FXML de consulta ou correção da receita LORLANEX. */
final class ReceitaLorlanexDialog {

  private static final String FXML_CORRECAO_RECEITA =
      "/fxml/cadastro/LORLANEX/correcaoReceitaLorlanex.fxml";

  private ReceitaLorlanexDialog() {}

  static void visualizar(Window owner, ReceitaLorlanex.Detalhe detalhe, boolean abrirHistorico) {
    abrir(owner, detalhe, false, abrirHistorico);
  }

  static Optional<Resultado> editar(Window owner, ReceitaLorlanex.Detalhe detalhe) {
    return abrir(owner, detalhe, true, false);
  }

  private static Optional<Resultado> abrir(
      Window owner, ReceitaLorlanex.Detalhe detalhe, boolean editando, boolean abrirHistorico) {
    AtomicReference<Resultado> resultado = new AtomicReference<>();
    // Only a Stage can own the auxiliary window; any other Window gives a null owner there, while
    // the original window still goes to the controller.
    Stage stageOwner = owner instanceof Stage stage ? stage : null;
    // The title shows the mode and the prescription id, for example "Corrigir receita LORLANEX
    // #42".
    String titulo = (editando ? "Corrigir" : "Consultar") + " receita LORLANEX #" + detalhe.id();

    // Any failure while loading or showing the FXML is rethrown unchecked with the cause kept.
    try {
      new JanelaAuxiliar(stageOwner)
          .showComEscalaDaOrigem(
              titulo,
              FXML_CORRECAO_RECEITA,
              (CorrecaoReceitaLorlanexController controller) ->
                  controller.configurar(
                      owner,
                      detalhe,
                      editando,
                      abrirHistorico,
                      resultadoCorrigido -> {
                        resultado.set(resultadoCorrigido);
                        controller.fecharJanela();
                      },
                      controller::fecharJanela));
    } catch (Exception e) {
      throw new IllegalStateException(
          "Nao foi possivel carregar a tela FXML de correcao da receita LORLANEX.", e);
    }
    // Empty unless the save callback stored a result before this point.
    return Optional.ofNullable(resultado.get());
  }

  /**
   * What a confirmed correction hands back: the edited data and the reason given for the change.
   */
  record Resultado(ReceitaLorlanex.Edicao edicao, String motivo) {}
}
