/*
 * Provides static pt-BR display helpers for the UI. It formats and parses money, formats
 * percentages, decimals and dates, masks CPF/CNPJ and phone numbers, installs TableColumn cell
 * factories, and adds TextField focus and mask behavior. The four number formatters are static
 * fields created lazily by inicializando, and every method that uses them calls it first. The date
 * formatters are created eagerly. Each cell factory replaces the column's existing factory and
 * shows empty rows and null values as blank text.
 */
package norvotor.ui.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;

public class FormatGeral {

    /**
     * Faz com que o texto seja selecionado automaticamente ao receber foco.
     * 
     * @param campos um ou mais TextField
     */
    public static void selecionarTudoAoFocar(TextField... campos) {
        // A null array is ignored and null entries are skipped. Each call adds another listener,
        // so calling it twice on the same field registers two.
        if (campos == null) return;
        for (TextField campo : campos) {
            if (campo != null) {
                campo.focusedProperty().addListener((obs, antigo, focado) -> {
                    if (focado) {
                        // Selection is deferred with runLater so it runs after the current focus
                        // change has been processed, rather than inside the focus listener itself.
                        Platform.runLater(campo::selectAll);
                    }
                });
            }
        }
    }

    /**
     * Solicita foco no campo e seleciona todo o conteudo, depois que o layout
     * atual terminar de ser construido. Use em focos iniciais ou em mudancas de
     * campo por teclado para evitar que a selecao seja perdida durante a
     * atualizacao da interface.
     */
    public static void focarSelecionando(TextField campo) {
        if (campo == null) {
            return;
        }

        // Focus and selection run in the same deferred task, so selectAll always follows the focus
        // request.
        Platform.runLater(() -> {
            campo.requestFocus();
            campo.selectAll();
        });
    }

    /**
     * Becomes true only at the end of inicializando. Until then the four number formatters below
     * are null.
     */
    private static boolean iniciado = false;

	/**
	 * Currency formatter from the pt-BR locale data. Its spacing after "R$" may be a no-break
	 * space, which parseDinheiro strips along with U+202F.
	 */
	private static NumberFormat formatoDinheiro;
	private static DecimalFormat formatoPercentual2;
	private static DecimalFormat formatoDecimalAte3;
	private static DecimalFormat formatoDecimal2;

	// Usando SimpleDateFormat para data tradicional (java.util.Date)
	private static final SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");

	// Usando DateTimeFormatter para java.time (LocalDate e LocalDateTime)
	private static final DateTimeFormatter formatoLocalDate = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	/**
	 * Pattern without seconds, used by formatoDataHora.
	 */
	private static final DateTimeFormatter formatoLocalDateHora = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

	/**
	 * Forces ',' as the decimal separator and '.' for grouping, independent of the locale data,
	 * and creates every number formatter in one pass. DecimalFormat rounds half-even by default,
	 * so formatoDecimal2 turns 2.345 into "2,34" and 2.355 into "2,36".
	 */
	private static void inicializando() {
        if (!iniciado) {
        	Locale localeBR = new Locale("pt", "BR");
    		DecimalFormatSymbols simbolos = new DecimalFormatSymbols(localeBR);
    		simbolos.setDecimalSeparator(',');
    		simbolos.setGroupingSeparator('.');

    		formatoDinheiro = NumberFormat.getCurrencyInstance(localeBR);

        	// The % pattern multiplies by 100, so 0.125 becomes "12,50%". Fractions are fixed at
        	// exactly two digits.
        	formatoPercentual2 = new DecimalFormat("0.00%", simbolos);
    		formatoPercentual2.setMinimumFractionDigits(2);
    		formatoPercentual2.setMaximumFractionDigits(2);

    		// Up to three decimals, trailing zeros dropped, no grouping: 1234.5000 becomes
    		// "1234,5" and 2 becomes "2".
    		formatoDecimalAte3 = new DecimalFormat("0.###", simbolos);
    		formatoDecimalAte3.setGroupingUsed(false);

    		formatoDecimal2 = new DecimalFormat("0.00", simbolos);
    		formatoDecimal2.setGroupingUsed(false);

            iniciado = true;
        }
    }

	public static String formatoDinheiro(BigDecimal valor) {
        inicializando();
    	return valor == null ? "" : formatoDinheiro.format(valor);
	}

	/**
	 * Accepts Brazilian or US-style separators and returns the exact BigDecimal. Blank input
	 * throws NumberFormatException. Text with no digits, such as "abc", ends as "" and new
	 * BigDecimal also throws NumberFormatException.
	 */
	public static BigDecimal parseDinheiro(String texto) {
		if (texto == null || texto.isBlank()) {
			throw new NumberFormatException("Valor monetario vazio");
		}

		// Removes the currency symbol and every kind of space, then drops anything except digits,
		// ',', '.' and '-'. So "R$ -1.234,56" becomes "-1.234,56".
		String normalizado = texto
				.replace("R$", "")
				.replace("\u00A0", "")
				.replace("\u202F", "")
				.replace(" ", "")
				.trim()
				.replaceAll("[^0-9,.-]", "");

		int ultimaVirgula = normalizado.lastIndexOf(',');
		int ultimoPonto = normalizado.lastIndexOf('.');

		// When both separators appear, the one that comes last is the decimal separator.
		// "1.234,56" drops its dots and turns the comma into a dot, giving "1234.56". "1,234.56"
		// drops its commas, giving "1234.56".
		if (ultimaVirgula >= 0 && ultimoPonto >= 0) {
			if (ultimaVirgula > ultimoPonto) {
				normalizado = normalizado.replace(".", "").replace(',', '.');
			} else {
				normalizado = normalizado.replace(",", "");
			}
		} else if (ultimaVirgula >= 0) {
			// Only commas are present, for example "12,5" or "1,234,56".
			normalizado = normalizarSeparadorMonetario(normalizado, ',');
		} else if (ultimoPonto >= 0) {
			normalizado = normalizarSeparadorMonetario(normalizado, '.');
		}

		return new BigDecimal(normalizado);
	}

	/**
	 * A single occurrence is always read as the decimal point: "12,5" becomes "12.5" and "1.234"
	 * stays "1.234", so it parses as one point two three four. With repeated separators, the last
	 * group is decimals only when it has exactly two digits. "1,234,56" becomes "1234.56", while
	 * "1.234.567" becomes "1234567".
	 */
	private static String normalizarSeparadorMonetario(String valor, char separador) {
		int primeiroSeparador = valor.indexOf(separador);
		int ultimoSeparador = valor.lastIndexOf(separador);

		if (primeiroSeparador == ultimoSeparador) {
			return separador == ',' ? valor.replace(',', '.') : valor;
		}

		// Counts the digits after the last separator. This count decides between decimal and
		// grouping.
		int casasDecimais = valor.length() - ultimoSeparador - 1;
		String semAgrupamento = valor.substring(0, ultimoSeparador).replace(String.valueOf(separador), "");
		if (casasDecimais == 2) {
			return semAgrupamento + "." + valor.substring(ultimoSeparador + 1);
		}

		// Any other count means every separator was grouping, so they are all removed.
		return semAgrupamento + valor.substring(ultimoSeparador + 1);
	}

	public static String formatoPercentual(BigDecimal valor) {
        inicializando();
    	return valor == null ? "" : formatoPercentual2.format(valor);
	}

	public static String formatoDecimalAte3(BigDecimal valor) {
        inicializando();
    	return valor == null ? "" : formatoDecimalAte3.format(valor);
	}

	public static String formatoDecimal2(BigDecimal valor) {
        inicializando();
    	return valor == null ? "" : formatoDecimal2.format(valor);
	}

	/**
	 * Uses the single shared SimpleDateFormat, day/month/four-digit year.
	 */
	public static String formatoData(Date data) {
		return data == null ? "" : formatoData.format(data);
	}

	public static String formatoData(LocalDate data) {
		return data == null ? "" : formatoLocalDate.format(data);
	}

	public static String formatoDataHora(LocalDateTime data) {
		return data == null ? "" : formatoLocalDateHora.format(data);
	}
	
	/**
	 * Formata uma coluna de valor monetario (BigDecimal) para exibir como R$ 1.234,56.
	 */
    public static <T> void formatoColDinheiro(TableColumn<T, BigDecimal> colunaValor) {
        inicializando();
        // The factory runs once per cell the TableView creates. updateItem is called again
        // whenever a cell is reused for another row.
        colunaValor.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean empty) {
                // super.updateItem must run first so the cell's item and empty state stay
                // consistent before the text is set.
                super.updateItem(valor, empty);
                setText((empty || valor == null) ? null : formatoDinheiro(valor));
            }
        });
    }

	/**
	 * Negative values color the whole row red and bold through the row's inline style. Zero and
	 * positive values clear it. Empty or null cells also clear the row style, so a reused row does
	 * not keep the red from an earlier item.
	 */
	public static <T> void formatoColDinheiroVermelho(TableColumn<T, BigDecimal> colunaValor) {
		inicializando();
		colunaValor.setCellFactory(tc -> new TableCell<>() {
			@Override
			protected void updateItem(BigDecimal valor, boolean empty) {
				super.updateItem(valor, empty);

				if (empty || valor == null) {
					setText(null);
					// The row can be null while the cell is not yet attached to a TableRow.
					if (getTableRow() != null) {
						getTableRow().setStyle("");
					}
					return;
				}

				setText(formatoDinheiro(valor));

				if (getTableRow() != null) {
					if (valor.signum() < 0) {
						getTableRow().setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
					} else {
						getTableRow().setStyle("");
					}
				}
			}
		});
	}

	/**
	 * Formata uma coluna de percentual (ex: 0.12 -> "12,00%").
	 */
	public static <T> void formatoColPercentual(TableColumn<T, BigDecimal> colunaValor) {
        inicializando();
        colunaValor.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean empty) {
                super.updateItem(valor, empty);
                setText((empty || valor == null) ? null : formatoPercentual(valor));
            }
        });
    }

	/**
	 * Formata um valor decimal com até 3 casas decimais, sem separador de milhar.
	 */
	public static <T> void formatoColDecimalAte3(TableColumn<T, BigDecimal> colunaValor) {
        inicializando();
        colunaValor.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean empty) {
                super.updateItem(valor, empty);
                setText((empty || valor == null) ? null : formatoDecimalAte3(valor));
            }
        });
    }

	/**
	 * Two fixed decimals without grouping: 1234.5 becomes "1234,50".
	 */
	public static <T> void formatoColDecimal2(TableColumn<T, BigDecimal> colunaValor) {
        inicializando();
        colunaValor.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean empty) {
                super.updateItem(valor, empty);
                setText((empty || valor == null) ? null : formatoDecimal2(valor));
            }
        });
    }

	/**
	 * Formata uma coluna de data (Date) para o formato dd/MM/yyyy.
	 */
    public static <T> void formatoColData(TableColumn<T, Date> colunaData) {
        // Shares the same SimpleDateFormat instance as formatoData(Date).
        colunaData.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Date data, boolean empty) {
                super.updateItem(data, empty);
                setText((empty || data == null) ? null : formatoData(data));
            }
        });
    }

	/**
	 * Formata uma coluna de data (LocalDate) para o formato dd/MM/yyyy.
	 */
    public static <T> void formatoColLocalData(TableColumn<T, LocalDate> colunaData) {
        colunaData.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(LocalDate data, boolean empty) {
                super.updateItem(data, empty);
                setText((empty || data == null) ? null : formatoData(data));
            }
        });
    }
    
    /**
     * Same behavior as formatoColLocalData, under another name.
     */
    public static <T> void formatoColLocalDate(TableColumn<T, LocalDate> colunaData) {
        formatoColLocalData(colunaData);
	}

	/**
	 * Formata uma coluna de data e hora (LocalDateTime) para "dd/MM/yyyy HH:mm".
	 */
    public static <T> void formatoColLocalDateTime(TableColumn<T, LocalDateTime> colunaDataHora) {
        colunaDataHora.setCellFactory(tc -> new TableCell<>() {
            // Each cell holds its own formatter with the same pattern as formatoLocalDateHora,
            // minutes shown and seconds hidden.
            private final DateTimeFormatter formatoDataHora = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

            @Override
            protected void updateItem(LocalDateTime dataHora, boolean empty) {
                super.updateItem(dataHora, empty);
                setText((empty || dataHora == null) ? null : formatoDataHora.format(dataHora));
            }
        });
    }
    
	/**
	 * Shows only the date part. The time of day is discarded by toLocalDate.
	 */
	public static <T> void formatoColLocalDateTimeData(TableColumn<T, LocalDateTime> colunaDataHora) {
	    colunaDataHora.setCellFactory(tc -> new TableCell<>() {
	        private final DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	        @Override
	        protected void updateItem(LocalDateTime dataHora, boolean empty) {
	            super.updateItem(dataHora, empty);
				if (empty || dataHora == null) {
					setText(null);
				} else {
					setText(formato.format(dataHora.toLocalDate()));
				}
	        }
	    });
	}

	/**
	 * Formata uma coluna de timestamp (SQL) para o padrão dd/MM/yyyy HH:mm:ss
	 */
	public static <T> void formatoColTimestampDataHora(TableColumn<T, Timestamp> colunaDataHora) {
	    colunaDataHora.setCellFactory(tc -> new TableCell<>() {
	        private final DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

	        @Override
	        protected void updateItem(Timestamp ts, boolean empty) {
	            super.updateItem(ts, empty);
				if (empty || ts == null) {
					setText(null);
				} else {
					// Converts using the Timestamp's own local date and time fields. Unlike the
					// other date-time columns, this one includes seconds.
					LocalDateTime ldt = ts.toLocalDateTime();
					setText(formato.format(ldt));
				}
	        }
	    });
	}

	/**
	 * Formata uma coluna de período (mês/ano) representada por LocalDate,
	 * usando o padrão MM/yyyy. Ideal para colunas de mês de competência, vencimento,
	 * ou agrupamentos mensais.
	 */
	public static <T> void formatoColMesAno(TableColumn<T, LocalDate> colunaMesAno) {
	    colunaMesAno.setCellFactory(tc -> new TableCell<>() {
			private final DateTimeFormatter formato = DateTimeFormatter.ofPattern("MM/yyyy");

			@Override
			protected void updateItem(LocalDate data, boolean empty) {
				super.updateItem(data, empty);
				setText((empty || data == null) ? null : formato.format(data));
			}
		});
	}

	public static <T> void formatoColDiaHora(TableColumn<T, LocalDateTime> colunaDataHora) {
	    colunaDataHora.setCellFactory(tc -> new TableCell<>() {
	        // Day/month, then the hour without padding and a literal H. Minutes are dropped, so 5
	        // March at 09:40 shows "05/03 - 9H".
	        private final DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM - H'H'");

			@Override
			protected void updateItem(LocalDateTime dataHora, boolean empty) {
				super.updateItem(dataHora, empty);
				setText((empty || dataHora == null) ? null : formato.format(dataHora));
			}
		});
	}

	public static <T> void formatoColMesAbrevAnoDateTime(TableColumn<T, LocalDateTime> colunaMes) {
		colunaMes.setCellFactory(tc -> new TableCell<>() {
			// Portuguese abbreviated month name, an underscore, and the four-digit year,
			// uppercased afterwards. The exact abbreviation text comes from the JDK's pt-BR locale
			// data.
			private final DateTimeFormatter formato = DateTimeFormatter.ofPattern("MMM_yyyy", new Locale("pt", "BR"));

			@Override
			protected void updateItem(LocalDateTime dataHora, boolean empty) {
				super.updateItem(dataHora, empty);
				if (empty || dataHora == null) {
					setText(null);
				} else {
					String formatado = formato.format(dataHora.toLocalDate()).toUpperCase();
					setText(formatado);
				}
			}
		});
	}

	/**
	 * Formata uma coluna de CPF/CNPJ para exibição com máscara.
	 */
	public static <T> void formatoColCpfCnpj(TableColumn<T, String> coluna) {
		coluna.setCellFactory(tc -> new TableCell<>() {
			@Override
			protected void updateItem(String valor, boolean empty) {
				super.updateItem(valor, empty);
				setText((empty || valor == null) ? null : mascaraCpfCnpj(valor));
			}
		});
	}

	/**
	 * Retorna CPF/CNPJ formatado com máscara.
	 */
	public static String mascaraCpfCnpj(String valor) {
		if (valor == null) {
			return "";
		}
		// Every non-digit is removed first, so inputs that are already masked are reformatted.
		// Lengths other than 11 or 14 come back as bare digits.
		valor = valor.replaceAll("\\D", "");
		if (valor.length() == 11) {
			// Eleven digits get the CPF grouping: 12345678901 becomes 123.456.789-01.
			return valor.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		if (valor.length() == 14) {
			// Fourteen digits get the CNPJ grouping: 12345678000100 becomes 12.345.678/0001-00.
			return valor.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		}
		return valor;
	}

	/**
	 * Retorna telefone formatado com máscara (DD) NNNN-NNNN ou (DD) NNNNN-NNNN.
	 */
	public static String mascaraTelefone(String valor) {
		if (valor == null) {
			return "";
		}
		// Non-digits are stripped, and any length other than 10 or 11 is returned as bare digits.
		valor = valor.replaceAll("\\D", "");
		if (valor.length() == 10) {
			return valor.replaceFirst("(\\d{2})(\\d{4})(\\d{4})", "($1) $2-$3");
		}
		if (valor.length() == 11) {
			return valor.replaceFirst("(\\d{2})(\\d{5})(\\d{4})", "($1) $2-$3");
		}
		return valor;
	}

	/**
	 * Formata uma coluna de telefone para exibicao com máscara.
	 */
	public static <T> void formatoColTelefone(TableColumn<T, String> coluna) {
		coluna.setCellFactory(tc -> new TableCell<>() {
			@Override
			protected void updateItem(String valor, boolean empty) {
				super.updateItem(valor, empty);
				setText((empty || valor == null) ? null : mascaraTelefone(valor));
			}
		});
	}

	/**
	 * Aplica mascara de telefone em um campo TextField.
	 */
	public static void aplicarMascaraTelefone(TextField campo) {
		// Rebuilds the mask from the digits on every text change. Digits past the eleventh are
		// dropped. As the user types, "1" shows "(1" and "119" shows "(11) 9". Ten digits,
		// 1133334444, show "(11) 3333-4444". Eleven digits, 11999998888, show "(11) 99999-8888".
		campo.textProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue == null) {
				return;
			}

			String numeros = newValue.replaceAll("\\D", "");
			StringBuilder formatado = new StringBuilder();

			if (numeros.length() > 0) {
				formatado.append("(");
				formatado.append(numeros.substring(0, Math.min(2, numeros.length())));
				// The closing parenthesis appears only once a third digit exists, so two digits
				// show "(11" with no space.
				if (numeros.length() >= 3) {
					formatado.append(") ");
				}
			}

			if (numeros.length() >= 3) {
				if (numeros.length() <= 6) {
					formatado.append(numeros.substring(2));
				} else if (numeros.length() <= 10) {
					formatado.append(numeros.substring(2, 6));
					formatado.append("-");
					formatado.append(numeros.substring(6));
				} else {
					formatado.append(numeros.substring(2, 7));
					formatado.append("-");
					formatado.append(numeros.substring(7, Math.min(numeros.length(), 11)));
				}
			}

			String novoTexto = formatado.toString();
			// setText fires this listener again. The second pass rebuilds the same text and stops
			// at this equality check. The caret moves to the end so typing continues after the
			// reformatted text.
			if (!novoTexto.equals(newValue)) {
				campo.setText(novoTexto);
				campo.positionCaret(novoTexto.length());
			}
		});
	}
}
