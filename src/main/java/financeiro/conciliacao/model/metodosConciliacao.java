/*
 * Supports the reconciliation screen: it loads statement rows for a period, bank, type and status
 * through InformacaoBanco, and opens JavaFX dialogs filtered to .ofx files. The open dialog
 * returns the chosen absolute path, or null when cancelled, and neither dialog method reads or
 * writes a file itself.
 */
package financeiro.conciliacao.model;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;

import javafx.stage.FileChooser;
import javafx.stage.Window;

public class metodosConciliacao {

	private String DefinirPadrao = "C:\\Users\\usuario\\Downloads\\OFX";

	/**
	 * Passed unchanged as the last argument to InformacaoBanco on every table load.
	 */
	private int ESCOLHA = 1;

	public metodosConciliacao() {

	}

	public ArrayList<ExtratoBancario> carregarTabela(LocalDate dataInicio, LocalDate dataFim, String bancoSelecionado,
			int tipo, int status) {

		InformacaoBanco infBanco = new InformacaoBanco(dataInicio, dataFim, bancoSelecionado, tipo, status, ESCOLHA);

		return infBanco.getExtratoBancario();

	}

	public String escolherArquivo(Window janela) {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Selecionar Arquivo OFX");

		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivos OFX", "*.ofx"));

		// The default folder is applied only when it exists on this machine.
		File pastaPadrao = new File(DefinirPadrao);
		if (pastaPadrao.exists()) {
			fileChooser.setInitialDirectory(pastaPadrao);
		}

		File arquivo = fileChooser.showOpenDialog(janela);

		if (arquivo != null) {
			return arquivo.getAbsolutePath();
		}

		return null;
	}

	public void salvarArquivo(Window janela) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Salvar Arquivo");

		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivos OFX", "*.ofx"));

		File pastaPadrao = new File(DefinirPadrao);
		if (pastaPadrao.exists()) {
			fileChooser.setInitialDirectory(pastaPadrao);
		}

		File arquivo = fileChooser.showSaveDialog(janela);

		if (arquivo != null) {
			System.out.println("Salvar em: " + arquivo.getAbsolutePath());
		}
	}

}
