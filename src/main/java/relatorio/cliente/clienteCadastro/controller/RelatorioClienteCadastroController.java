/*
 * Shows client registration records in a JavaFX table, loads them through a local query ordered by
 * whichever radio button is selected, narrows them live by text typed in a filter field, and
 * exports the shown rows to an .xls workbook or a PDF. Data flows from retornaCadastroCliente into
 * carregarTabela, which wraps the list in a FilteredList (whose predicate aplicarFiltro swaps) and
 * a SortedList bound to the table's column sorting. listaFiltrada is the state shared by the
 * loader and the text listener. Both exports read tabela.getItems(), so they follow the current
 * filter and column sort. A right-click menu on a row opens a WhatsApp link for that client's
 * first phone.
 */
package relatorio.cliente.clienteCadastro.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultasClientes;
import relatorio.model.RelatorioClienteCadastroObjeto;
import relatorio.service.RelatorioClienteCadastroService;

public class RelatorioClienteCadastroController {
	@FXML
	private Parent jPanel2;
	@FXML
	private RadioButton radioNome;
	@FXML
	private RadioButton radioLogadouro;
	@FXML
	private RadioButton radioBairro;
	@FXML
	private RadioButton radioCidade;
	@FXML
	private RadioButton radioUF;
	@FXML
	private Button jButton2;
	@FXML
	private Button jButton3;
	@FXML
	private Button jButton1;
	@FXML
	private TextField txFiltro;
	@FXML
	private TableView<RelatorioClienteCadastroObjeto> tabela;
	@FXML
	private Label label1;

	/**
	 * Assigned only in the deferred callback in initialize, so it is still null when the first
	 * search runs and any alert from that search gets no owner window.
	 */
	private Stage stage;
	/**
	 * Null until a load succeeds and reset to null when a search fails; aplicarFiltro checks for
	 * null and does nothing in that case.
	 */
	private FilteredList<RelatorioClienteCadastroObjeto> listaFiltrada;
	private final RelatorioClienteCadastroService service = new RelatorioClienteCadastroService();

	@FXML
	public void initialize() {
		BotoesTemaInvertido.instalar(jPanel2);

		// The scene and window are not attached yet while initialize runs, so reading the window
		// is deferred to the next UI pulse.
		Platform.runLater(() -> {
			stage = (Stage) tabela.getScene().getWindow();
			stage.setMaximized(true);
		});

		inicializarTabela();
		configurarRadioButtons();
		configurarFiltro();
		configurarMenuTabela();
		iniciarEventos();

		// Runs last so the columns, radio defaults, filter listener and row factory are already in
		// place when the first result arrives.
		pesquisar();
	}

	private void iniciarEventos() {
		// jButton2 reruns the search, jButton1 exports Excel and jButton3 exports PDF.
		jButton2.setOnAction(e -> pesquisar());
		jButton1.setOnAction(e -> exportarExcel());
		jButton3.setOnAction(e -> exportarPdf());
	}

	private void inicializarTabela() {
		tabela.getColumns().clear();
		tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		// ==== COLUNAS ====
		TableColumn<RelatorioClienteCadastroObjeto, Integer> colId = new TableColumn<>("ID");
		// PropertyValueFactory finds the getter by name, so "idCliente" must match getIdCliente on
		// the row object; a mismatched name leaves the column blank rather than failing.
		colId.setCellValueFactory(new PropertyValueFactory<>("idCliente"));
		colId.setPrefWidth(80);

		TableColumn<RelatorioClienteCadastroObjeto, String> colNome = new TableColumn<>("NOME");
		colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
		colNome.setPrefWidth(250);

		TableColumn<RelatorioClienteCadastroObjeto, String> colCpf = new TableColumn<>("CPF/CNPJ");
		colCpf.setCellValueFactory(new PropertyValueFactory<>("cpf"));
		colCpf.setPrefWidth(160);

		TableColumn<RelatorioClienteCadastroObjeto, String> colTel1 = new TableColumn<>("TEL1");
		colTel1.setCellValueFactory(new PropertyValueFactory<>("tel1"));
		colTel1.setPrefWidth(140);

		TableColumn<RelatorioClienteCadastroObjeto, String> colTel2 = new TableColumn<>("TEL2");
		colTel2.setCellValueFactory(new PropertyValueFactory<>("tel2"));
		colTel2.setPrefWidth(140);

		TableColumn<RelatorioClienteCadastroObjeto, String> colEmail = new TableColumn<>("EMAIL");
		colEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
		colEmail.setPrefWidth(220);

		TableColumn<RelatorioClienteCadastroObjeto, String> colRua = new TableColumn<>("RUA");
		colRua.setCellValueFactory(new PropertyValueFactory<>("logadouro"));
		colRua.setPrefWidth(200);

		TableColumn<RelatorioClienteCadastroObjeto, String> colNumero = new TableColumn<>("NÚMERO");
		colNumero.setCellValueFactory(new PropertyValueFactory<>("numero"));
		colNumero.setPrefWidth(90);

		TableColumn<RelatorioClienteCadastroObjeto, String> colComplemento = new TableColumn<>("COMPLEMENTO");
		colComplemento.setCellValueFactory(new PropertyValueFactory<>("complemento"));
		colComplemento.setPrefWidth(160);

		TableColumn<RelatorioClienteCadastroObjeto, String> colBairro = new TableColumn<>("BAIRRO");
		colBairro.setCellValueFactory(new PropertyValueFactory<>("bairro"));
		colBairro.setPrefWidth(160);

		TableColumn<RelatorioClienteCadastroObjeto, String> colCidade = new TableColumn<>("CIDADE");
		colCidade.setCellValueFactory(new PropertyValueFactory<>("cidade"));
		colCidade.setPrefWidth(160);

		TableColumn<RelatorioClienteCadastroObjeto, String> colUf = new TableColumn<>("UF");
		colUf.setCellValueFactory(new PropertyValueFactory<>("uf"));
		colUf.setPrefWidth(60);

		TableColumn<RelatorioClienteCadastroObjeto, String> colCep = new TableColumn<>("CEP");
		colCep.setCellValueFactory(new PropertyValueFactory<>("cep"));
		colCep.setPrefWidth(120);

		TableColumn<RelatorioClienteCadastroObjeto, LocalDate> colDataCad = new TableColumn<>("DATA CAD.");
		colDataCad.setCellValueFactory(new PropertyValueFactory<>("data"));
		colDataCad.setPrefWidth(140);

		TableColumn<RelatorioClienteCadastroObjeto, String> colCredito = new TableColumn<>("CRÉDITO");
		colCredito.setCellValueFactory(new PropertyValueFactory<>("credito"));
		colCredito.setPrefWidth(100);

		TableColumn<RelatorioClienteCadastroObjeto, LocalDateTime> colDataAtual = new TableColumn<>(
				"DATA DA ULTIMA COMPRA");
		colDataAtual.setCellValueFactory(new PropertyValueFactory<>("ultCompra"));
		colDataAtual.setPrefWidth(160);

		FormatGeral.formatoColLocalDateTimeData(colDataAtual);
		FormatGeral.formatoColLocalData(colDataCad);

		tabela.getColumns().addAll(colId, colNome, colCpf, colTel1, colTel2, colEmail, colRua, colNumero, colComplemento,
				colBairro, colCidade, colUf, colCep, colDataCad, colCredito, colDataAtual);
	}

	private void configurarRadioButtons() {
		ToggleGroup grupo = new ToggleGroup();
		radioNome.setToggleGroup(grupo);
		radioLogadouro.setToggleGroup(grupo);
		radioBairro.setToggleGroup(grupo);
		radioCidade.setToggleGroup(grupo);
		radioUF.setToggleGroup(grupo);
		// Selecting nome here makes the initial search ordered by name.
		radioNome.setSelected(true);
	}

	private void pesquisar() {
		try {
			retornaCadastroCliente(radioLogadouro.isSelected(), radioNome.isSelected(), radioBairro.isSelected(),
					radioCidade.isSelected(), radioUF.isSelected());
		} catch (Exception e) {
			// Clearing both the items and listaFiltrada keeps the filter listener from filtering a
			// stale list after a failed query.
			tabela.setItems(FXCollections.observableArrayList());
			listaFiltrada = null;
			label1.setText("Consulta não disponível");
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void retornaCadastroCliente(boolean rLogradouro, boolean rnome, boolean rbairro, boolean rcidade,
			boolean rUf) throws Exception {

		// The first selected flag in the chain wins; if none is selected the order string stays a
		// single space.
		String orderBy = " ";

		if (rLogradouro) {
			orderBy = " logadouro";
		} else if (rnome) {
			orderBy = " nome";
		} else if (rbairro) {
			orderBy = " bairro";
		} else if (rcidade) {
			orderBy = " cidade";
		} else if (rUf) {
			orderBy = " uf";
		}

		var resultado = ConsultasLocais.exigir(ConsultasClientes.CADASTRO,
				new ConsultasClientes.CadastroParametros(ConsultasClientes.Ordem.doLegado(orderBy)));
		List<RelatorioClienteCadastroObjeto> listaFinal = resultado.clientes();
		carregarTabela(listaFinal);
	}

	private void carregarTabela(List<RelatorioClienteCadastroObjeto> lista) {
		// The list starts unfiltered, then the current text is re-applied so a filter typed before
		// a reload still holds.
		listaFiltrada = new FilteredList<>(FXCollections.observableArrayList(lista), p -> true);
		aplicarFiltro(txFiltro.getText());

		SortedList<RelatorioClienteCadastroObjeto> listaOrdenada = new SortedList<>(listaFiltrada);
		// Binding to the table's comparator lets header clicks sort the filtered view without
		// reloading.
		listaOrdenada.comparatorProperty().bind(tabela.comparatorProperty());
		tabela.setItems(listaOrdenada);
		// Shows the full loaded count, not how many rows remain after filtering.
		label1.setText(lista.size() + " Registro");
	}

	private void configurarFiltro() {
		txFiltro.textProperty().addListener((obs, oldValue, newValue) -> aplicarFiltro(newValue));
	}

	private void aplicarFiltro(String texto) {
		if (listaFiltrada == null)
			return;
		// Both the typed text and each field go through safe, so matching ignores case: typing
		// "Rua" matches a street stored as "RUA DAS FLORES".
		String filtro = safe(texto);
		listaFiltrada.setPredicate(obj -> {
			if (filtro.isEmpty())
				return true;
			// Only name, street, district, city, state and CPF/CNPJ are searched; email and phones
			// are not.
			return safe(obj.getNome()).contains(filtro) || safe(obj.getLogadouro()).contains(filtro)
					|| safe(obj.getBairro()).contains(filtro) || safe(obj.getCidade()).contains(filtro)
					|| safe(obj.getUf()).contains(filtro) || safe(obj.getCpf()).contains(filtro);
		});
	}

	private String safe(String v) {
		// Null becomes an empty string, so null fields never match a non-empty filter and never
		// throw.
		return v == null ? "" : v.toLowerCase();
	}

	private void configurarMenuTabela() {
		MenuItem itemWhatsApp = new MenuItem("WhatsApp");
		itemWhatsApp.setOnAction(e -> {
			RelatorioClienteCadastroObjeto obj = tabela.getSelectionModel().getSelectedItem();
			// Only tel1 is used; a client with just tel2 filled gets the no-phone alert.
			if (obj != null && obj.getTel1() != null && !obj.getTel1().isEmpty()) {
				try {
					// Strips every non-digit, e.g. "(11) 98765-4321" becomes "11987654321", and
					// the link then carries phone=5511987654321.
					String telefone = obj.getTel1().replaceAll("\\D", "");
					Desktop.getDesktop().browse(new URI("https://api.whatsapp.com/send?phone=55" + telefone));
				} catch (Exception ex) {
					Alerta.mostrarAlerta(stage, "Erro ao abrir WhatsApp");
				}
			} else {
				Alerta.mostrarAlerta(stage, "Não há telefone cadastrado");
			}
		});

		ContextMenu menu = new ContextMenu(itemWhatsApp);

		tabela.setRowFactory(tv -> {
			TableRow<RelatorioClienteCadastroObjeto> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
					// Selecting the clicked row first makes the menu action read that row, not
					// whatever was selected earlier.
					tabela.getSelectionModel().select(row.getIndex());
					menu.show(row, event.getScreenX(), event.getScreenY());
				} else {
					// Any other click, including on an empty row, closes an open menu.
					menu.hide();
				}
			});
			return row;
		});
	}

	private void exportarExcel() {
		FileChooser fc = new FileChooser();
		fc.setTitle("Salvar planilha Excel");
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
		fc.setInitialFileName("relatorio_clientes.xls");

		// Null means the dialog was cancelled, so nothing is written.
		File arquivo = fc.showSaveDialog(stage);
		if (arquivo == null)
			return;

		exportarPlanilhaExcel(arquivo);
	}

	private void exportarPlanilhaExcel(File arquivo) {
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet("Clientes");
			CreationHelper createHelper = workbook.getCreationHelper();

			CellStyle estiloData = workbook.createCellStyle();
			estiloData.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy"));

			CellStyle estiloDataHora = workbook.createCellStyle();
			estiloDataHora.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy HH:mm"));

			// Row 0 holds the titles; data rows start at index 1.
			Row header = sheet.createRow(0);
			int col = 0;

			String[] colunas = { "ID", "NOME", "CPF/CNPJ", "TEL1", "TEL2", "EMAIL", "RUA", "NÚMERO", "COMPLEMENTO",
					"BAIRRO", "CIDADE", "UF", "CEP", "DATA CADASTRO", "CRÉDITO", "DATA DA ÚLTIMA COMPRA" };

			for (String titulo : colunas) {
				header.createCell(col++).setCellValue(titulo);
			}

			int linha = 1;

			// getItems returns the sorted, filtered list, so the sheet contains only the shown
			// rows in the shown order.
			for (RelatorioClienteCadastroObjeto obj : tabela.getItems()) {
				Row row = sheet.createRow(linha++);
				col = 0;

				row.createCell(col++).setCellValue(obj.getIdCliente());
				row.createCell(col++).setCellValue(obj.getNome());
				row.createCell(col++).setCellValue(obj.getCpf());
				row.createCell(col++).setCellValue(obj.getTel1());
				row.createCell(col++).setCellValue(obj.getTel2());
				row.createCell(col++).setCellValue(obj.getEmail());
				row.createCell(col++).setCellValue(obj.getLogadouro());
				row.createCell(col++).setCellValue(obj.getNumero());
				row.createCell(col++).setCellValue(obj.getComplemento());
				row.createCell(col++).setCellValue(obj.getBairro());
				row.createCell(col++).setCellValue(obj.getCidade());
				row.createCell(col++).setCellValue(obj.getUf());
				row.createCell(col++).setCellValue(obj.getCep());

				// The cell is created even when the date is null, keeping later values aligned
				// under their titles.
				Cell cData = row.createCell(col++);
				if (obj.getData() != null) {
					// Converting to java.sql.Date stores a real date value that the dd/MM/yyyy
					// style formats, rather than text.
					cData.setCellValue(Date.valueOf(obj.getData()));
					cData.setCellStyle(estiloData);
				}

				row.createCell(col++).setCellValue(obj.getCredito());

				Cell cUltCompra = row.createCell(col++);
				if (obj.getUltCompra() != null) {
					cUltCompra.setCellValue(Timestamp.valueOf(obj.getUltCompra()));
					cUltCompra.setCellStyle(estiloDataHora);
				}
			}

			// Sizing runs after all rows are written so widths account for the data, not just the
			// titles.
			for (int i = 0; i < colunas.length; i++) {
				sheet.autoSizeColumn(i);
			}

			// The stream is closed by its own block, while the outer block closes the workbook
			// after writing.
			try (FileOutputStream out = new FileOutputStream(arquivo)) {
				workbook.write(out);
			}

			Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");

		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao gerar Excel");
			e.printStackTrace();
		}
	}

	private void exportarPdf() {
		FileChooser fc = new FileChooser();
		fc.setTitle("Salvar PDF");
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
		fc.setInitialFileName("relatorio_clientes.pdf");

		File arquivo = fc.showSaveDialog(stage);
		if (arquivo == null)
			return;

		gerarPdf(arquivo.getAbsolutePath());
	}

	/**
	 * The PDF lists each client as two lines: a fixed-width line with name, CPF, phones and email,
	 * then an address line.
	 */
	private void gerarPdf(String destino) {
		try {
			PDF pdf = new PDF();
			pdf.criarPDF(destino);
			pdf.cabecalho("RELATÓRIO DE CLIENTES");

			pdf.addTexto("", pdf.font2);
			// The headings are joined by pipes and are not padded to the column widths used below.
			pdf.addTexto("NOME | CPF | TEL1 | TEL2 | EMAIL | ENDEREÇO", pdf.font2);

			for (RelatorioClienteCadastroObjeto obj : tabela.getItems()) {
				String nome = fix(obj.getNome(), 30);
				String cpf = fix(obj.getCpf(), 15);
				String tel1 = fix(obj.getTel1(), 12);
				String tel2 = fix(obj.getTel2(), 12);
				String email = fix(obj.getEmail(), 30);
				// safe lowercases each part, so the address line comes out in lower case, and
				// missing parts become empty strings between the separators.
				String endereco = safe(obj.getLogadouro()) + ", " + safe(obj.getNumero()) + " "
						+ safe(obj.getComplemento()) + " - " + safe(obj.getBairro()) + " - " + safe(obj.getCidade())
						+ " - " + safe(obj.getUf());

				// Each field is padded or cut by fix, e.g. a 40-character name keeps only its
				// first 30 characters.
				pdf.addTexto(nome + " |" + cpf + " |" + tel1 + " |" + tel2 + " |" + email, pdf.font3);
				pdf.addTexto(endereco, pdf.font3);
			}

			// The alert shows only after finalizarPDF returns; an exception anywhere above skips
			// it and shows the error alert instead.
			pdf.finalizarPDF();
			Alerta.mostrarAlerta(stage, "Arquivo PDF criado com sucesso!");

		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Erro ao gerar PDF");
			e.printStackTrace();
		}
	}

	// Pads or truncates the value to exactly the given width
	private String fix(String valor, int tamanho) {
		if (valor == null)
			valor = "";
		// Appending tamanho spaces guarantees the string is at least that long before cutting:
		// fix("ANA", 5) gives "ANA  " and fix("MARIA SILVA", 5) gives "MARIA".
		valor = valor + " ".repeat(tamanho);
		return valor.substring(0, tamanho);
	}
}
