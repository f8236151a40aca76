/*
 * Runs the supervisor cash-closing login dialog. It fills a combo with active employees and
 * collects a supervisor login and password. The service then checks the credentials, the
 * supervisor permission and that the chosen employee's cash register is open. On success the
 * dialog opens the cash-closing window for that employee with the supervisor's id and closes
 * itself. On failure it shows the message and moves focus to the field the message concerns. The
 * stage is captured only once the window exists, and every close path goes through fechar.
 */
package operacional.fechamentoSuper.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.JanelaNaoMinimizavel;
import norvotor.ui.util.Metodos;
import norvotor.ui.util.Texto;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import operacional.fechamentoCX.controller.FechamentoCaixaController;
import operacional.fechamentoCX.model.TipoDeFechamento;
import operacional.fechamentoSuper.model.Funcionario;
import operacional.fechamentoSuper.model.ValidacaoFuncionario;
import operacional.fechamentoSuper.service.FechamentoSuperService;

public class FechamentoSuperController implements JanelaNaoMinimizavel
{
	@FXML private ComboBox<Funcionario> cbfuncionario;
	@FXML private TextField txLogin;
	@FXML private PasswordField txSenha;
	@FXML private Button bOk;

	private FechamentoSuperService service = new FechamentoSuperService();
	private Stage stage;

	@FXML
	private void initialize()
	{
		// The stage is not yet available while initialize runs, so the keyboard shortcuts and the
		// close handler are attached in this callback once the window exists.
		JanelaFx.quandoDisponivel( txLogin, janela ->
		{
			stage = janela;

			stage.getScene().setOnKeyPressed( e ->
			{
				if ( e.getCode() == KeyCode.ESCAPE ) {
					fechar();
				}
				else if ( e.getCode() == KeyCode.F1 ) {
					cbfuncionario.requestFocus();
				}
				else if ( e.getCode() == KeyCode.F10 ) {
					bOk.requestFocus();
				}
			} );

			stage.setOnCloseRequest( e ->
			{
				// Consuming the request stops the default close, so fechar always removes the
				// window's registration before the stage closes.
				e.consume();
				fechar();
			} );
		} );

		iniciarCampos();
		iniciarCombo();
		iniciarEvento();
	}

	private void iniciarEvento()
	{
		bOk.setOnAction( e -> ok() );
		bOk.setDefaultButton( true );
		cbfuncionario.setOnAction( e -> txLogin.requestFocus() );
		txLogin.setOnAction( e -> txSenha.requestFocus() );
		txSenha.setOnAction( e -> bOk.requestFocus() );
	}

	private void iniciarCombo()
	{
		try {
			cbfuncionario.getItems().addAll( service.listarFuncionariosAtivos() );
			// The first item is the DAO's placeholder with a null id, so no real employee is
			// preselected and the user has to pick one.
			cbfuncionario.getSelectionModel().selectFirst();
		}
		catch ( Exception e ) {
		}
	}

	private void ok()
	{
		Funcionario operadorCX = cbfuncionario.getValue();

		ValidacaoFuncionario validacao = new ValidacaoFuncionario();
		// The login is upper-cased and null text becomes empty; the password is passed exactly as
		// typed.
		validacao.setLoginSuper( txLogin.getText() == null ? "" : txLogin.getText().toUpperCase() );
		validacao.setOperadorCx( operadorCX == null ? null : operadorCX.getId() );
		validacao.setSenhaSuper( txSenha.getText() );

		try
		{
			// Returns the supervisor's id or throws with a user-facing message; reaching the next
			// line means operadorCX has a non-null id, because the DAO rejects a null one, so the
			// callback can unbox it.
			int idFunciservice = service.validacaoSePermissaoSeCaixaAberto( validacao );

			JanelaAuxiliar janela = new JanelaAuxiliar( stage );
			janela.showComPerfilTelaPrincipal(
				"Fechamento de Caixa - Supervisor"
				, "/fxml/operacional/fechamentocx/fechamentoDeCaixa.fxml"
				, ( FechamentoCaixaController c ) ->
			{
				try {
					c.inicializacao(
						operadorCX.getId()
						, idFunciservice
						, TipoDeFechamento.FECHAMENTO_SUPERVISOR
						, false
					);
				}
				catch ( Exception ex ) {
					Alerta.mostrarAlerta( stage, ex.getMessage() );
				}
			} );

			// Closes this dialog only after the cash-closing window was requested; any exception
			// above skips this and leaves the dialog open for another try.
			fechar();
		}
		catch ( Exception e )
		{
			Alerta.mostrarAlerta( stage, e.getMessage() );

			focarDepoisDoErro( e.getMessage() );
		}
	}

	private void focarDepoisDoErro( String mensagem )
	{
		// Chooses the focus by message text: "Funcionário selecionado está com o caixa fechado" or
		// "Selecione qual..." focus the combo, while "Login ou a senha não confere" and "Usuário
		// sem permissão supervisor" fall through to the login field.
		if ( mensagem != null && ( mensagem.contains( "Funcion" ) || mensagem.contains( "Selecione" ) ) ) {
			cbfuncionario.requestFocus();
			return;
		}

		txLogin.requestFocus();
	}

	private void fechar()
	{
		JanelaAuxiliar.removerRegistro( stage );

		stage.close();
	}

	private void iniciarCampos()
	{
		Metodos.transferenciaFocus( cbfuncionario );
		Texto.campoTextoMaiu( txLogin, txSenha );
		Metodos.transferenciaFocus( txSenha );

		bOk.setFocusTraversable( true );
		txSenha.setOnAction( e -> bOk.requestFocus() );
	}
}
