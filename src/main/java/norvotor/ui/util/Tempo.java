/*
 * Sets up DatePickers to show and parse dates as dd/MM/yyyy, fills initial values relative to
 * today, and moves focus on Enter through Metodos. configurarFormatoBrasileiro installs the shared
 * converter and prompt, then on a later FX pass disables the calendar arrow so dates are typed.
 * confirmarDataDigitada pushes the editor text through the converter into the value.
 */
package norvotor.ui.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;

public class Tempo {

    private static final String PADRAO_DATA_BRASILEIRO = "dd/MM/yyyy";
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern(PADRAO_DATA_BRASILEIRO).withLocale(new Locale("pt", "BR"));

    /**
     * One stateless converter shared by every picker configured here.
     */
    private static final javafx.util.StringConverter<LocalDate> CONVERSOR_DATA_BRASILEIRO =
            new javafx.util.StringConverter<>() {
                @Override
                public String toString(LocalDate date) {
                    // A null value shows as empty text.
                    return date != null ? FORMATTER.format(date) : "";
                }

                @Override
                public LocalDate fromString(String string) {
                    // Null or blank text gives a null value. Other text must match the pattern, so
                    // a one-digit day or month throws DateTimeParseException because dd and MM
                    // need two digits.
                    return string != null && !string.isBlank()
                            ? LocalDate.parse(string.trim(), FORMATTER)
                            : null;
                }
            };

    /**
     * With mesesAtras 3 and addMeses 1, the range runs from three months before today to one month
     * after. minusMonths and plusMonths clamp the day to the end of a shorter month.
     */
    public static void inicializarDatas(DatePicker txData1, DatePicker txData2, int mesesAtras, int addMeses) {
        configurarFormatoBrasileiro(txData1);
        configurarFormatoBrasileiro(txData2);
        txData1.setValue(LocalDate.now().minusMonths(mesesAtras));
        txData2.setValue(LocalDate.now().plusMonths(addMeses));
        Metodos.transferenciaFocus(txData1);
        Metodos.transferenciaFocus(txData2);
    }

    /**
     * Typed text that has not been committed is not yet in the value. This applies it with the
     * picker's current converter, and unparseable text throws to the caller.
     */
    public static void confirmarDataDigitada(DatePicker datePicker) {
        if (!datePicker.isEditable()) {
            return;
        }

        javafx.util.StringConverter<LocalDate> conversor = datePicker.getConverter();
        if (conversor != null) {
            datePicker.setValue(conversor.fromString(datePicker.getEditor().getText()));
        }
    }

    public static void inicializarDataHoje(DatePicker txData) {
        configurarFormatoBrasileiro(txData);
        txData.setValue(LocalDate.now());
        Metodos.transferenciaFocus(txData);
    }

    public static void inicializarDataEscolhida(DatePicker txData, LocalDate dataInicial) {
        configurarFormatoBrasileiro(txData);
        txData.setValue(dataInicial);
        Metodos.transferenciaFocus(txData);
    }

    /**
     * The arrow button exists only once the skin is built, hence runLater. If the skin still does
     * not exist then, lookup returns null and the arrow stays enabled.
     */
    public static void configurarFormatoBrasileiro(DatePicker datePicker) {
        aplicarFormatoBrasileiro(datePicker);
        Platform.runLater(() -> {
            Node arrowButton = datePicker.lookup(".arrow-button");
            if (arrowButton != null) {
                arrowButton.setDisable(true);
            }
        });
    }

    /**
     * Ignores null pickers, and adds the style class only once so repeated calls don't duplicate
     * it.
     */
    static void aplicarFormatoBrasileiro(DatePicker datePicker) {
        if (datePicker == null) {
            return;
        }

        if (!datePicker.getStyleClass().contains("letra-campo")) {
            datePicker.getStyleClass().add("letra-campo");
        }

        datePicker.setPromptText(PADRAO_DATA_BRASILEIRO);
        datePicker.setConverter(CONVERSOR_DATA_BRASILEIRO);
    }

    static javafx.util.StringConverter<LocalDate> conversorDataBrasileiro() {
        return CONVERSOR_DATA_BRASILEIRO;
    }

}
