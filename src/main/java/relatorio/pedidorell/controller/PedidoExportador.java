/*
 * Exports the pedido query to PDF or to an .xls workbook, reading it page by page through a Leitor
 * and handing each batch on as it arrives. percorrer drives paging and cancellation checks, Plano
 * fixes parameters, section and the validated field list, and PedidoCampos supplies labels, values
 * and formatting. The summary section uses only the first page, while order rows spread over as
 * many sheets as the .xls row limit requires.
 */
package relatorio.pedidorell.controller;

import norvotor.ui.metodos.PDF;

import com.itextpdf.text.Paragraph;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import relatorio.consulta.ConsultasPedidosLocal;

/** Processa páginas incrementais e grava arquivos de exportação. */
final class PedidoExportador {
	record Plano(ConsultasPedidosLocal.Parametros parametros, String funcionario, PedidoCampos.Secao secao,
			List<PedidoCampos.Campo> campos, boolean comanda) {
		Plano {
			Objects.requireNonNull(parametros);
			Objects.requireNonNull(secao);
			PedidoCampos.validar(secao, campos, comanda);
			campos = List.copyOf(campos);
			funcionario = Objects.requireNonNullElse(funcionario, "Todos");
		}
	}

	@FunctionalInterface
	interface Leitor {
		ConsultasPedidosLocal.Resultado ler(int pagina) throws Exception;
	}

	@FunctionalInterface
	interface Consumidor {
		void aceitar(ConsultasPedidosLocal.Resultado lote) throws Exception;
	}

	// Verifica o cancelamento antes e depois de ler cada página.
	static void percorrer(final Leitor leitor, final Runnable verificar, final Consumidor consumidor)
			throws Exception {
		// Each page goes to consumidor before temMais is checked, so the last page is processed
		// too; an interrupted thread ends the loop with CancellationException before the next
		// read.
		for (var pagina = 0;;) {
			verificar.run();
			if (Thread.currentThread().isInterrupted())
				throw new CancellationException();
			final var lote = leitor.ler(pagina);
			verificar.run();
			consumidor.aceitar(lote);
			if (!lote.temMais())
				return;
			// A page that claims more data but brings no items would let the walk advance without
			// progress, so it is treated as an error.
			if (lote.itens().isEmpty())
				throw new IOException("A consulta retornou um lote incompleto.");
			pagina++;
		}
	}

	static void gravarPdf(final Path arquivo, final Plano plano, final List<String> empresa, final Leitor leitor,
			final Runnable verificar) throws Exception {
		final var pdf = new PDF();
		try {
			pdf.criarPDF(arquivo.toString());
			if (pdf.getErroCriarPdf() != null || pdf.doc == null || !pdf.doc.isOpen())
				throw new IOException("Não foi possível criar o PDF.");
			for (final var linha : empresa)
				pdf.doc.add(new Paragraph(linha, pdf.font1));
			final var p = plano.parametros();
			final var formato = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			pdf.doc.add(new Paragraph("PEDIDOS — " + (plano.secao() == PedidoCampos.Secao.PEDIDOS ? "Pedidos" : "Resumo por situação"), pdf.font2));
			pdf.doc.add(new Paragraph(p.inicio().format(formato) + " a " + p.fim().format(formato)
					+ " | Período operacional: das 04h às 04h do dia seguinte"
					+ " | Funcionário: " + plano.funcionario() + " | Situação: " + PedidoCampos.filtro(p.situacao())
					+ " | Busca: " + p.busca() + " | Ordenação: " + PedidoCampos.filtro(p.ordem()), pdf.font3));
			// This is a one-element array because the lambda can only capture an effectively final
			// local; it makes the totals and payment lines print once, from the first batch's
			// resumo.
			final var primeira = new boolean[] { true };
			// For RESUMO each page is rebuilt with temMais false, so percorrer stops after page 0
			// and the situations are not repeated.
			final Leitor leitura = pagina -> {
				final var lote = leitor.ler(pagina);
				return plano.secao() == PedidoCampos.Secao.RESUMO ? new ConsultasPedidosLocal.Resultado(
						lote.itens(), lote.resumo(), lote.pagina(), lote.tamanho(), false) : lote;
			};
			percorrer(leitura, verificar, lote -> {
				if (primeira[0]) {
					primeira[0] = false;
					final var r = lote.resumo();
					pdf.doc.add(new Paragraph("Total de pedidos: " + r.totalPedidos()
							+ " | Valor total: " + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, r.valorTotal())
							+ " | Faturamento: "
							+ PedidoCampos.formatar(PedidoCampos.Campo.VALOR, r.valorFaturado())
							+ " | Pedidos faturados: "
							+ r.pedidosFaturados() + " | Ticket médio: "
							+ PedidoCampos.formatar(PedidoCampos.Campo.VALOR, r.ticketMedio()) + " | Em aberto: "
							+ r.pedidosAbertos() + " | Cancelados: " + r.pedidosCancelados(), pdf.font3));
					pdf.doc.add(new Paragraph("Faturamento inclui pedidos faturados e estornos de produto; a quantidade de faturados considera somente a situação faturada.", pdf.font3));
					final var pag = r.pagamentos();
					pdf.doc.add(new Paragraph("Dinheiro: " + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, pag.dinheiro())
							+ " | Débito: " + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, pag.debito())
							+ " | Crédito: " + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, pag.credito())
							+ " | VR / VA: " + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, pag.vrVa())
							+ " | Banco: " + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, pag.banco())
							+ " | Crediário: "
							+ PedidoCampos.formatar(PedidoCampos.Campo.VALOR, pag.crediario()), pdf.font3));
				}
				if (plano.secao() == PedidoCampos.Secao.RESUMO)
					for (final var item : lote.resumo().situacoes()) {
						verificar.run();
						adicionar(pdf, plano.campos(), c -> PedidoCampos.valor(c, item));
					}
				else
					for (final var item : lote.itens()) {
						verificar.run();
						adicionar(pdf, plano.campos(), c -> PedidoCampos.valor(c, item));
					}
			});
		} finally {
			// finalizarPDF runs even after a failure or cancellation; a non-null return becomes an
			// IOException.
			if (pdf.finalizarPDF() != null)
				throw new IOException("Não foi possível finalizar o PDF.");
		}
	}

	/**
	 * Writes one record as a single paragraph of "Label: value" pairs joined by " | ", in the
	 * plan's field order, with 8 points of space above.
	 */
	private static void adicionar(final PDF pdf, final List<PedidoCampos.Campo> campos,
			final Function<PedidoCampos.Campo, Object> valor) throws Exception {
		final var texto = campos.stream()
				.map(c -> PedidoCampos.rotulo(c) + ": " + PedidoCampos.formatar(c, valor.apply(c)))
				.collect(Collectors.joining(" | "));
		final var linha = new Paragraph(texto, pdf.font3);
		linha.setSpacingBefore(8.0F);
		pdf.doc.add(linha);
	}

	static void gravarExcel(final Path arquivo, final Plano plano, final Leitor leitor, final Runnable verificar)
			throws Exception {
		try (final var workbook = new HSSFWorkbook()) {
			final var planilha = new Planilha(workbook, plano);
			// The summary needs only page 0, so it bypasses percorrer and runs the cancellation
			// checks around that single read itself.
			if (plano.secao() == PedidoCampos.Secao.RESUMO) {
				verificar.run();
				final var lote = leitor.ler(0);
				verificar.run();
				planilha.adicionarResumo(lote.resumo().situacoes(), verificar);
			} else
				percorrer(leitor, verificar, lote -> planilha.adicionar(lote.itens(), verificar));
			planilha.ajustar();
			verificar.run();
			// The file is opened only after all rows are built, sized and checked a last time, so
			// a cancelled export never reaches this write.
			try (final OutputStream saida = Files.newOutputStream(arquivo)) {
				workbook.write(saida);
			}
		}
	}

	/**
	 * Fills the workbook one row at a time. atual is the sheet being filled, linha its next free
	 * row and numero the count of sheets made, while criadas keeps every sheet so ajustar can size
	 * all their columns at the end.
	 */
	static final class Planilha {
		private final HSSFWorkbook workbook;
		private final Plano plano;
		private final CellStyle moeda;
		private final CellStyle data;
		private final List<Sheet> criadas = new ArrayList<>();
		private Sheet atual;
		private int linha;
		private int numero;

		Planilha(final HSSFWorkbook workbook, final Plano plano) {
			this.workbook = workbook;
			this.plano = plano;
			moeda = estilo("\"R$\" #,##0.00");
			data = estilo("dd/MM/yyyy HH:mm");
			nova();
		}

		private CellStyle estilo(final String formato) {
			final HSSFCellStyle estilo = workbook.createCellStyle();
			estilo.setDataFormat(workbook.createDataFormat().getFormat(formato));
			return estilo;
		}

		private void nova() {
			final var nome = plano.secao() == PedidoCampos.Secao.PEDIDOS ? "Pedidos" : "Resumo";
			// The first sheet is named Pedidos or Resumo and later ones get a number, such as
			// Pedidos 2; each starts with a header row of labels, so data begins at row 1.
			atual = workbook.createSheet(++numero == 1 ? nome : nome + " " + numero);
			criadas.add(atual);
			final Row cabecalho = atual.createRow(0);
			for (var i = 0; i < plano.campos().size(); i++)
				cabecalho.createCell(i).setCellValue(PedidoCampos.rotulo(plano.campos().get(i)));
			linha = 1;
		}

		void adicionar(final List<ConsultasPedidosLocal.Item> itens, final Runnable verificar) {
			for (final var item : itens) {
				verificar.run();
				adicionar(c -> PedidoCampos.valor(c, item));
			}
		}

		void adicionarResumo(final List<ConsultasPedidosLocal.ResumoStatus> itens, final Runnable verificar) {
			for (final var item : itens) {
				verificar.run();
				adicionar(c -> PedidoCampos.valor(c, item));
			}
		}

		private void adicionar(final Function<PedidoCampos.Campo, Object> valores) {
			// Formato .xls aceita no máximo 65536 linhas por aba.
			if (linha == 65536)
				nova();
			// With row 0 as header, each sheet holds 65535 data rows; the 65536th item opens a new
			// sheet and goes to its row 1.
			final var row = atual.createRow(linha++);
			for (var i = 0; i < plano.campos().size(); i++) {
				final var campo = plano.campos().get(i);
				final var valor = valores.apply(campo);
				final Cell cell = row.createCell(i);
				// Numbers stay numeric and BigDecimal gets the R$ currency style, dates become
				// styled date cells, null stays blank, and anything else is written as formatar
				// text.
				if (valor instanceof Number n) {
					cell.setCellValue(n.doubleValue());
					if (valor instanceof BigDecimal)
						cell.setCellStyle(moeda);
				} else if (valor instanceof LocalDateTime d) {
					cell.setCellValue(d);
					cell.setCellStyle(data);
				} else if (valor == null)
					cell.setBlank();
				else
					cell.setCellValue(PedidoCampos.formatar(campo, valor));
			}
		}

		/**
		 * Column widths are set once, after every row exists.
		 */
		void ajustar() {
			for (final var aba : criadas)
				for (var i = 0; i < plano.campos().size(); i++)
					aba.autoSizeColumn(i);
		}
	}
}
