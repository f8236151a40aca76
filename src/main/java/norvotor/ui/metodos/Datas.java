/*
 * Converts dates between Date, Calendar, LocalDate, LocalDateTime, Timestamp and text, using
 * day-first patterns for display and year-first patterns for storage, and moves dates to day
 * bounds, past weekends or forward by business days. The only shared state is the two immutable
 * DateTimeFormatter constants; SimpleDateFormat is built fresh in each call instead. Methods
 * taking a Calendar change that same object and return or format it. All methods are static except
 * one cadendarioEmString overload, which needs a Datas instance.
 */
package norvotor.ui.metodos;

import com.toedter.calendar.JDateChooser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

public class Datas {

    /**
     * DateTimeFormatter is immutable and thread-safe, so it can be held as a shared constant,
     * unlike SimpleDateFormat.
     */
    private static final DateTimeFormatter DATA_PADRAO = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DATA_HORA_PADRAO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * Output has milliseconds and a numeric zone offset from the JVM default zone, in the same
     * pattern the String overload parses.
     */
    public static String dataHoraSegMilisegundo(Date data) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(data);
    }

    /**
     * Any parse failure, including null input, returns the current instant, so callers cannot tell
     * bad text from a real value equal to now.
     */
    public static Timestamp dataHoraSegMilisegundo(String data) {
        try {
            return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").parse(data).getTime());
        } catch (Exception ex) {
            return new Timestamp(new Date().getTime());
        }
    }

    /**
     * Each call returns a new instance, so a caller may change or keep it without affecting other
     * callers.
     */
    public static SimpleDateFormat getDataBancoV() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat getDataViewV() {
        return new SimpleDateFormat("dd/MM/yyyy");
    }

    public static SimpleDateFormat getDataHoraViewV() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    /**
     * Null gives an empty string, as in the other view methods, so the result can go straight into
     * a text component.
     */
    public static String dataView(LocalDate data) {
        if (data == null) {
            return "";
        }
        return data.format(DATA_PADRAO);
    }

    public static String dataTimeView(LocalDateTime data) {
        if (data == null) {
            return "";
        }
        return data.format(DATA_HORA_PADRAO);
    }

    /**
     * Uses the default zone: a time of 14:30:12 becomes 23:59:59 on the same day; milliseconds are
     * left as they were in the input.
     */
    public static Timestamp dataHoraFinal(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(data.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Start-of-day partner to dataHoraFinal; together they bound a whole-day range for a query.
     */
    public static Timestamp dataHoraInicial(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(data.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 0);
        return new Timestamp(cal.getTimeInMillis());
    }

    public static void JDateChooserFormat(JDateChooser... jDate) {
        for (JDateChooser jDateChooser : jDate) {
            // Quoting the slashes makes them literal characters rather than locale-dependent date
            // separators.
            jDateChooser.setDateFormatString("dd'/'MM'/'yyyy");
        }
    }

    public static void JDateChooserIntervaloUmAno(JDateChooser dataInicial, JDateChooser dataFinal) {
        Date agora = new Date();
        dataFinal.setDate(agora);
        Calendar calendario = Calendar.getInstance();
        calendario.setTime(agora);
        // dataInicial ends one year before dataFinal, both at the current time of day.
        calendario.add(Calendar.YEAR, -1);
        dataInicial.setDate(calendario.getTime());
    }

    public static String dataView(Date data) {
        if (data == null) {
            return "";
        }
        return new SimpleDateFormat("dd/MM/yyyy").format(data);
    }

    public static String dataHoraView(Date data) {
        if (data == null) {
            return "";
        }
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data);
    }

    /**
     * A LocalDate has no time, so the result always ends in " 00:00".
     */
    public static String dataHoraView(LocalDate data) {
        if (data == null) {
            return "";
        }
        return data.atStartOfDay().format(DATA_HORA_PADRAO);
    }

    public static String dataBanco(Date data) {
        return new SimpleDateFormat("yyyy-MM-dd").format(data);
    }

    public static String dataBancoD(LocalDate data) {
        return data.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    public static String dataBancoHoraMin(Date data) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(data);
    }

    /**
     * Saturday moves forward 2 days and Sunday 1, so a weekend date lands on Monday; weekdays are
     * returned unchanged.
     */
    public static Calendar checaFDS(Calendar data) {
        switch (data.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                data.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case Calendar.SATURDAY:
                data.add(Calendar.DAY_OF_MONTH, 2);
                break;
            default:
                break;
        }
        return data;
    }

    /**
     * Adds mes months to the caller's Calendar before formatting, so the caller sees the shifted
     * date afterwards; a negative mes moves back.
     */
    public static String cadendarioEmString(Calendar calendario, int mes) {
        calendario.add(Calendar.MONTH, mes);
        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");
        return sd.format(calendario.getTime());
    }

    /**
     * Instance method, unlike its static overload, so it needs a Datas object; it formats without
     * changing the Calendar.
     */
    public String cadendarioEmString(Calendar calendario) {
        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");
        return sd.format(calendario.getTime());
    }

    /**
     * Starts from now and steps one day at a time, counting only Monday to Friday: called on a
     * Friday with 1, Saturday and Sunday are skipped and the result is Monday. Zero or a negative
     * count returns now unchanged.
     */
    public static Calendar adicionarDiasUteis(Integer qtdeDiasAcrescentados) {
        Calendar dataInicial = Calendar.getInstance();
        dataInicial.setTime(new Date());

        while (qtdeDiasAcrescentados > 0) {
            dataInicial.add(Calendar.DAY_OF_MONTH, 1);

            int diaDaSemana = dataInicial.get(Calendar.DAY_OF_WEEK);
            if (diaDaSemana != Calendar.SATURDAY && diaDaSemana != Calendar.SUNDAY) {
                qtdeDiasAcrescentados--;
            }
        }
        return dataInicial;
    }
}
