package core.extenso;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Valor em reais por extenso, como nos recibos e duplicatas: "1234.5" vira "um mil, duzentos e
 * trinta e quatro reais e cinquenta centavos".
 */
public class Extenso {

    private static final String[] UNIDADES = {"", "um", "dois", "três", "quatro", "cinco", "seis",
        "sete", "oito", "nove", "dez", "onze", "doze", "treze", "quatorze", "quinze", "dezesseis",
        "dezessete", "dezoito", "dezenove"};
    private static final String[] DEZENAS = {"", "", "vinte", "trinta", "quarenta", "cinquenta",
        "sessenta", "setenta", "oitenta", "noventa"};
    private static final String[] CENTENAS = {"", "cento", "duzentos", "trezentos", "quatrocentos",
        "quinhentos", "seiscentos", "setecentos", "oitocentos", "novecentos"};
    private static final String[][] GRUPOS = {{"", ""}, {"mil", "mil"}, {"milhão", "milhões"},
        {"bilhão", "bilhões"}, {"trilhão", "trilhões"}};

    /**
     * Aceita "1234.56" ou "1.234,56". O valor é arredondado aos centavos; o sinal é ignorado.
     */
    public String interpret(String valor) {
        String numero = valor.trim();
        if (numero.contains(",")) {
            numero = numero.replace(".", "").replace(',', '.');
        }
        BigDecimal quantia = new BigDecimal(numero).abs().setScale(2, RoundingMode.HALF_UP);
        BigInteger reais = quantia.toBigInteger();
        int centavos = quantia.remainder(BigDecimal.ONE).movePointRight(2).intValue();

        StringBuilder texto = new StringBuilder();
        if (reais.signum() > 0) {
            texto.append(inteiro(reais));
            boolean milhoesRedondos = reais.compareTo(BigInteger.valueOf(1_000_000)) >= 0
                    && reais.mod(BigInteger.valueOf(1_000_000)).signum() == 0;
            texto.append(milhoesRedondos ? " de " : " ")
                    .append(reais.equals(BigInteger.ONE) ? "real" : "reais");
        }
        if (centavos > 0) {
            if (texto.length() > 0) {
                texto.append(" e ");
            }
            texto.append(ate999(centavos)).append(centavos == 1 ? " centavo" : " centavos");
        }
        return texto.length() == 0 ? "zero real" : texto.toString();
    }

    private String inteiro(BigInteger numero) {
        java.util.List<Integer> grupos = new java.util.ArrayList<>();
        BigInteger mil = BigInteger.valueOf(1000);
        while (numero.signum() > 0) {
            grupos.add(numero.mod(mil).intValue());
            numero = numero.divide(mil);
        }
        if (grupos.size() > GRUPOS.length) {
            throw new IllegalArgumentException("Valor grande demais para escrever por extenso.");
        }
        StringBuilder texto = new StringBuilder();
        for (int i = grupos.size() - 1; i >= 0; i--) {
            int grupo = grupos.get(i);
            if (grupo == 0) {
                continue;
            }
            if (texto.length() > 0) {
                boolean ultimoComE = i == 0 && (grupo < 100 || grupo % 100 == 0);
                texto.append(ultimoComE ? " e " : ", ");
            }
            texto.append(ate999(grupo));
            if (i > 0) {
                texto.append(' ').append(GRUPOS[i][grupo == 1 ? 0 : 1]);
            }
        }
        return texto.toString();
    }

    private String ate999(int numero) {
        if (numero == 100) {
            return "cem";
        }
        StringBuilder texto = new StringBuilder(CENTENAS[numero / 100]);
        int resto = numero % 100;
        if (resto > 0) {
            if (texto.length() > 0) {
                texto.append(" e ");
            }
            if (resto < 20) {
                texto.append(UNIDADES[resto]);
            } else {
                texto.append(DEZENAS[resto / 10]);
                if (resto % 10 > 0) {
                    texto.append(" e ").append(UNIDADES[resto % 10]);
                }
            }
        }
        return texto.toString();
    }
}
