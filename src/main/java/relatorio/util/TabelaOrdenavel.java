/*
 * Static helpers for sortable JavaFX tables. exibir wraps a list in a SortedList that follows the
 * table's header sort. The two comparator factories sort text cells by their parsed value, either
 * a money number or a date-time. When either side fails to parse, they fall back to
 * case-insensitive text order with nulls first.
 */
package relatorio.util;

import norvotor.ui.util.FormatGeral;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableView;

public final class TabelaOrdenavel {

	/**
	 * Fallback order for values that do not parse: nulls come before any text, and letter case is
	 * ignored.
	 */
	private static final Comparator<String> TEXTO = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Accepts day/month/year, optionally followed by " HH:mm" and then optionally ":ss". Any
	 * missing time field defaults to 0, so a value with only day, month and year parses to
	 * midnight.
	 */
	private static final DateTimeFormatter DATA_BR = new DateTimeFormatterBuilder().appendPattern("dd/MM/yyyy")
			.optionalStart().appendPattern(" HH:mm").optionalStart().appendPattern(":ss").optionalEnd().optionalEnd()
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
			.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter();

	private TabelaOrdenavel() {
	}

	/**
	 * Unbinding the previous SortedList stops it from following the table's comparator once it is
	 * replaced. The new list is bound to that comparator, so clicking a header re-sorts the view
	 * while the source list keeps its own order.
	 */
	public static <T> SortedList<T> exibir(TableView<T> tabela, ObservableList<T> itens) {
		if (tabela.getItems() instanceof SortedList<?> listaAtual) {
			listaAtual.comparatorProperty().unbind();
		}
		SortedList<T> ordenados = new SortedList<>(itens);
		ordenados.comparatorProperty().bind(tabela.comparatorProperty());
		tabela.setItems(ordenados);
		return ordenados;
	}

	/**
	 * Two cells that both parse are compared by magnitude rather than character by character. If
	 * either is blank or unparseable, both are compared as text.
	 */
	public static Comparator<String> comparadorNumeroFormatado() {
		return (primeiro, segundo) -> {
			BigDecimal numeroPrimeiro = numero(primeiro);
			BigDecimal numeroSegundo = numero(segundo);
			if (numeroPrimeiro != null && numeroSegundo != null) {
				return numeroPrimeiro.compareTo(numeroSegundo);
			}
			return TEXTO.compare(primeiro, segundo);
		};
	}

	/**
	 * Parsed values compare chronologically. If one side does not parse in any accepted format,
	 * both fall back to text order.
	 */
	public static Comparator<String> comparadorDataHora() {
		return (primeiro, segundo) -> {
			LocalDateTime dataPrimeiro = dataHora(primeiro);
			LocalDateTime dataSegundo = dataHora(segundo);
			if (dataPrimeiro != null && dataSegundo != null) {
				return dataPrimeiro.compareTo(dataSegundo);
			}
			return TEXTO.compare(primeiro, segundo);
		};
	}

	/**
	 * Null or blank input, and any NumberFormatException from FormatGeral.parseDinheiro, yield
	 * null so that the comparator falls back to text. Other exceptions are not caught here.
	 */
	private static BigDecimal numero(String texto) {
		try {
			return texto == null || texto.isBlank() ? null : FormatGeral.parseDinheiro(texto);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Tries three formats in order and returns the first that parses. The formats are ISO
	 * date-time with a space accepted in place of 'T', then DATA_BR, then a bare ISO date taken at
	 * the start of the day. If none matches, the result is null.
	 */
	private static LocalDateTime dataHora(String texto) {
		if (texto == null || texto.isBlank()) {
			return null;
		}
		try {
			return LocalDateTime.parse(texto.trim().replace(' ', 'T'), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		} catch (DateTimeParseException e) {
		}
		try {
			return LocalDateTime.parse(texto.trim(), DATA_BR);
		} catch (DateTimeParseException ignorada) {
		}
		try {
			return LocalDate.parse(texto.trim(), DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay();
		} catch (DateTimeParseException tambémIgnorada) {
			return null;
		}
	}
}
