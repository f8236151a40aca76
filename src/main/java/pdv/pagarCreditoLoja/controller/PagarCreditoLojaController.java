/*
 * JavaFX dialog controller where the operator chooses how much store credit to apply, capped at
 * the smaller of the suggested amount and the available balance. The caller passes a
 * ResultadoPagamento through setResultado and calls init. Confirming writes the entered value into
 * that result and closes the dialog, while cancelling marks the result cancelled. Escape and Enter
 * on the scene map to cancel and confirm.
 */
package pdv.pagarCreditoLoja.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import core.pdv.pagamento.ResultadoPagamento;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class PagarCreditoLojaController
{

  @FXML private Label lblCliente;
  @FXML private Label lblSaldoDisponivel;
  @FXML private TextField txValor;
  @FXML private Button bCancelar;
  @FXML private Button bUsarCredito;
  private Stage stage;
  /**
   * Upper bound for the entered amount. It stays zero until init runs, so any positive entry
   * confirmed before init fails the limit check.
   */
  private BigDecimal limite = BigDecimal.ZERO;
  private ResultadoPagamento resultado;

  @FXML
  private void initialize()
  {
    bCancelar.setOnAction(e -> cancelar());
    bUsarCredito.setOnAction(e -> confirmar());

    // Deferred because the scene and window are not yet attached when initialize runs. Until this
    // runs, stage is null and fechar does nothing.
    Platform.runLater(() -> {
      stage = (Stage) bUsarCredito.getScene().getWindow();
      stage.getScene().setOnKeyPressed(event -> {
        if (event.getCode() == KeyCode.ESCAPE)
        {
          cancelar();
        } else if (event.getCode() == KeyCode.ENTER)
        {
          confirmar();
        }
      });

      FormatGeral.focarSelecionando(txValor);
    });
  }

  public void init(String cliente, BigDecimal saldoDisponivel, BigDecimal valorSugerido)
  {
    BigDecimal saldo = valorOuZero(saldoDisponivel);
    // Example: a suggestion of 150.00 with a balance of 100.00 gives a limit of 100.00. A null
    // suggestion gives 0, which blocks every confirmation.
    limite = valorOuZero(valorSugerido).min(saldo);
    lblCliente.setText(cliente != null && !cliente.isBlank() ? cliente : "Não informado");
    lblSaldoDisponivel.setText(FormatGeral.formatoDinheiro(saldo));
    txValor.setText(FormatGeral.formatoDinheiro(limite));
  }

  public void setResultado(ResultadoPagamento resultado)
  {
    this.resultado = resultado;
  }

  private void confirmar()
  {
    try
    {
      // Parse errors and both validation exceptions land in the catch, which shows the message and
      // refocuses the field, so the dialog stays open.
      BigDecimal valor = FormatGeral.parseDinheiro(txValor.getText());
      if (valor.compareTo(BigDecimal.ZERO) <= 0)
      {
        throw new IllegalArgumentException("Informe um valor maior que zero.");
      }
      if (valor.compareTo(limite) > 0)
      {
        throw new IllegalArgumentException("O valor não pode ser maior que o crédito disponível para esta operação.");
      }

      if (resultado != null)
      {
        resultado.setValor(valor);
      }
      fechar();
    } catch (Exception e)
    {
      Alerta.mostrarAlerta(stage, e.getMessage());
      FormatGeral.focarSelecionando(txValor);
    }
  }

  private void cancelar()
  {
    if (resultado != null)
    {
      resultado.cancelar();
    }
    fechar();
  }

  private void fechar()
  {
    if (stage != null)
    {
      stage.close();
    }
  }

  private static BigDecimal valorOuZero(BigDecimal valor)
  {
    return valor == null ? BigDecimal.ZERO : valor;
  }
}
