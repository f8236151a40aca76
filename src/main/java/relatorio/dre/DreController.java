/*
 * Shows a yearly income statement by month and saves it as a spreadsheet. initialize builds a
 * table with one description column and thirteen value columns. pesquisar checks the typed year,
 * clears any earlier result and runs the query on a background thread. A successful query calls
 * apresentar, which fills the table and the summary labels and turns export on. exportar writes
 * the shared dados field through DreExportacao. dados stays null from the start of a query until a
 * result is shown, so export only ever writes the result currently on screen.
 */
package relatorio.dre;

import ajuste.layout.service.BotoesTemaInvertido;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Locale;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import relatorio.consulta.ConsultaDre;

/** Interface de consulta mensal e exportação da DRE. */
public class DreController {
	@FXML private Parent raizMenuRevisada;
	@FXML private Spinner<Integer> ano;
	@FXML private Button pesquisar;
	@FXML private Button exportar;
	@FXML private Label situacao;
	@FXML private Label faturamento;
	@FXML private Label despesas;
	@FXML private Label resultado;
	@FXML private TableView<ConsultaDre.Linha> tabela;
	/**
	 * Set by apresentar and cleared by pesquisar; exportar does nothing while it is null.
	 */
	private ConsultaDre.Resultado dados;
	/**
	 * Used only from table cells and from apresentar, which all run on the JavaFX thread.
	 */
	private final NumberFormat moeda = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"));

	@FXML
	private void initialize() {
		BotoesTemaInvertido.instalar(raizMenuRevisada);
		// Years run from 1 to 9999 and start at the current year; pesquisar enforces the same
		// range.
		ano.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9999, LocalDate.now().getYear()));
		ano.setEditable(true);
		TableColumn<ConsultaDre.Linha, String> descricao = new TableColumn<>("Descrição");
		descricao.setCellValueFactory(c -> new ReadOnlyStringWrapper(DreExportacao.descricao(c.getValue())));
		descricao.setPrefWidth(300);
		descricao.setSortable(false);
		tabela.getColumns().add(descricao);
		// Indexes 0 to 11 map to MESES and to meses().get(m); index 12 is the annual total column.
		for (int m = 0; m < 13; m++) {
			// Lambdas can only capture an effectively final copy of the loop counter.
			final int mes = m;
			TableColumn<ConsultaDre.Linha, BigDecimal> coluna = new TableColumn<>(
					m == 12 ? "Total anual" : DreExportacao.MESES[m]);
			coluna.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(
					mes == 12 ? c.getValue().total() : c.getValue().meses().get(mes)));
			coluna.setCellFactory(c -> new TableCell<>() {
				@Override protected void updateItem(BigDecimal valor, boolean vazio) {
					super.updateItem(valor, vazio);
					// Empty cells and null values are left blank, so recycled cells do not show
					// stale amounts.
					setText(vazio || valor == null ? null : moeda.format(valor));
					// Negative amounts get an extra text colour on top of the right alignment.
					setStyle("-fx-alignment: CENTER-RIGHT;"
							+ (!vazio && valor != null && valor.signum() < 0 ? "-fx-text-fill: #b42318;" : ""));
				}
			});
			coluna.setPrefWidth(125);
			coluna.setSortable(false);
			tabela.getColumns().add(coluna);
		}
		tabela.setRowFactory(t -> new TableRow<>() {
			@Override protected void updateItem(ConsultaDre.Linha linha, boolean vazio) {
				super.updateItem(linha, vazio);
				// Starting from an empty style clears the style a recycled row had for an earlier
				// item.
				String s = "";
				if (!vazio && linha != null) {
					s = switch (linha.tipo()) {
						case FATURAMENTO, DESPESAS, RESULTADO ->
							"-fx-font-weight: bold; -fx-background-color: #e4edf7;";
						case GRUPO -> "-fx-font-weight: bold;";
						default -> "";
					};
				}
				setStyle(s);
			}
		});
		tabela.setPlaceholder(new Label("Escolha o ano e clique em Pesquisar."));
		exportar.setDisable(true);
	}

	@FXML
	private void pesquisar() {
		int anoEscolhido;
		try {
			anoEscolhido = Integer.parseInt(ano.getEditor().getText().trim());
			// An out-of-range year such as 0 or 10000 takes the same error path as text that is
			// not a number, and nothing on screen is cleared.
			if (anoEscolhido < 1 || anoEscolhido > 9999) throw new NumberFormatException();
			ano.getValueFactory().setValue(anoEscolhido);
		} catch (NumberFormatException e) {
			situacao.setText("Informe um ano entre 1 e 9999.");
			return;
		}
		// The old result is dropped first so a stale year cannot be exported while the new query
		// runs.
		dados = null;
		tabela.getItems().clear();
		faturamento.setText("—");
		despesas.setText("—");
		resultado.setText("—");
		// The controls stay disabled until the task succeeds or fails, which prevents overlapping
		// queries.
		pesquisar.setDisable(true);
		ano.setDisable(true);
		exportar.setDisable(true);
		situacao.setText("Consultando " + anoEscolhido + "…");
		Task<ConsultaDre.Resultado> tarefa = new Task<>() {
			@Override protected ConsultaDre.Resultado call() throws Exception {
				return ConsultasLocais.exigir(ConsultaDre.CHAVE, new ConsultaDre.Parametros(anoEscolhido));
			}
		};
		// JavaFX runs these handlers on the application thread, so they can update the controls
		// directly.
		tarefa.setOnSucceeded(e -> {
			apresentar(tarefa.getValue());
			pesquisar.setDisable(false);
			ano.setDisable(false);
		});
		// On failure dados stays null and export stays disabled.
		tarefa.setOnFailed(e -> {
			situacao.setText("Não foi possível consultar a DRE. Verifique sua permissão, conexão e atualização do sistema.");
			pesquisar.setDisable(false);
			ano.setDisable(false);
		});
		Thread worker = new Thread(tarefa, "consulta-dre");
		// A daemon thread does not keep the application alive if it is closed during a query.
		worker.setDaemon(true);
		worker.start();
	}

	public void apresentar(ConsultaDre.Resultado consulta) {
		dados = consulta;
		tabela.getItems().setAll(consulta.linhas());
		// If two lines share a summary type, the last one wins; a missing type leaves the label
		// showing "—".
		for (ConsultaDre.Linha linha : consulta.linhas()) {
			switch (linha.tipo()) {
				case FATURAMENTO -> faturamento.setText(moeda.format(linha.total()));
				case DESPESAS -> despesas.setText(moeda.format(linha.total()));
				case RESULTADO -> resultado.setText(moeda.format(linha.total()));
				default -> {
				}
			}
		}
		situacao.setText("Janeiro a dezembro de " + consulta.ano()
				+ " • Valores em reais • Grupos e subgrupos são subtotais");
		exportar.setDisable(false);
	}

	@FXML
	private void exportar() {
		if (dados == null) return;
		FileChooser seletor = new FileChooser();
		seletor.setTitle("Exportar DRE para Excel");
		seletor.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
		seletor.setInitialFileName("DRE-" + dados.ano() + ".xls");
		// The dialog returns null when it is cancelled.
		File destino = seletor.showSaveDialog(tabela.getScene().getWindow());
		if (destino == null) return;
		// The stream closes even when writing fails; any exception only changes the status
		// message.
		try (FileOutputStream out = new FileOutputStream(destino)) {
			DreExportacao.escrever(dados, out);
			situacao.setText("Planilha de " + dados.ano() + " exportada.");
		} catch (Exception e) {
			situacao.setText("Não foi possível salvar a planilha. Verifique o destino e tente novamente.");
		}
	}
}
