/*
 * Builds and checks numeric codes appended to an eight-character string, and derives a database
 * password from it. The first eight characters are parsed as a two-digit, a two-digit and a
 * four-digit integer. These are scaled and summed with fixed constants, and the sum is appended as
 * decimal text. gerarCodigo and integridadeCodigo use the same formula, so a code made by one
 * passes the other. gerarCodigoManual and integridadeCodigoManual form a second matched pair that
 * also adds the trailing number of a second string. getSenhaBD instead maps two-digit fields to
 * words through the dictionary.
 */
package core.licenca;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CodigoValidacao {

    /**
     * Filled only by addDicionario and read only by getSenhaBD.
     */
    private HashMap<String, String> dicionario = new HashMap<String, String>();

    //Gera código que também depende da data atual
    public String gerarCodigoManualAntigo(String versao) {
        int dia = Integer.valueOf(versao.substring(0, 2));
        int mes = Integer.valueOf(versao.substring(2, 4));
        int ano = Integer.valueOf(versao.substring(4, 8));

        Date now = new Date();
        SimpleDateFormat formatador = new SimpleDateFormat("ddMMyyyy");
        int dataNow = Integer.valueOf(formatador.format(now));
        dia = (dia * dia);
        dia = (dia * 3);
        mes = (mes * dia);
        ano = (ano - 1985);
        ano = (ano * 19);

        int resposta = (dia + mes + ano);

        resposta += 94857730;
        resposta += dataNow;
        return versao + resposta;
    }

    //Valida código gerado por gerarCodigo
    public boolean integridadeCodigo(String versao) {

        try {
            int dia = Integer.valueOf(versao.substring(0, 2));
            int mes = Integer.valueOf(versao.substring(2, 4));
            int ano = Integer.valueOf(versao.substring(4, 8));
            int cod = Integer.valueOf(versao.substring(8, versao.length()));

            dia = (dia * dia);
            dia = (dia * 3);
            mes = (mes * dia);
            ano = (ano - 1985);
            ano = (ano * 17);

            int resposta = (dia + mes + ano);
            resposta += 14875154;
            return resposta == cod;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Example with "01022020": dia 1→1→3; mes 2×3=6; ano (2020−1985)×17=595;
     * 3+6+595+14875154=14875758. The result is "0102202014875758". Shorter or non-digit input
     * throws.
     */
    public String gerarCodigo(String versao) {
        int dia = Integer.valueOf(versao.substring(0, 2));
        int mes = Integer.valueOf(versao.substring(2, 4));
        int ano = Integer.valueOf(versao.substring(4, 8));

        dia = (dia * dia);
        dia = (dia * 3);
        mes = (mes * dia);
        ano = (ano - 1985);
        ano = (ano * 17);

        int resposta = (dia + mes + ano);
        resposta += 14875154;
        return versao + resposta;
    }

    //Gera código combinando a versão com o código de minhaVersao
    public String gerarCodigoManual(String versao, String minhaVersao) {
        int dia = Integer.valueOf(versao.substring(0, 2));
        int mes = Integer.valueOf(versao.substring(2, 4));
        int ano = Integer.valueOf(versao.substring(4, 8));
        int codMeu = Integer.valueOf(minhaVersao.substring(8, minhaVersao.length()));

        dia = (dia * 1273187);
        dia += 35;

        mes = (mes * 27611342);
        mes -= 131021;

        ano = (ano - 1985);
        ano = (ano * 23);
        ano += 37102;

        int resposta = (dia + mes + ano + codMeu);
        return versao + resposta;
    }

    //Valida código gerado por gerarCodigoManual
    public boolean integridadeCodigoManual(String versao, String minhaVersao) {
        int dia = Integer.valueOf(versao.substring(0, 2));
        int mes = Integer.valueOf(versao.substring(2, 4));
        int ano = Integer.valueOf(versao.substring(4, 8));
        int cod = Integer.valueOf(versao.substring(8, versao.length()));
        int codMeu = Integer.valueOf(minhaVersao.substring(8, minhaVersao.length()));

        dia = (dia * 1273187);
        dia += 35;

        mes = (mes * 27611342);
        mes -= 131021;

        ano = (ano - 1985);
        ano = (ano * 23);
        ano += 37102;

        int resposta = (dia + mes + ano + codMeu);
        return resposta == cod;
    }

    /**
     * Takes characters 0–2, 2–4 and 6–8 and joins their dictionary words with "@" and "#2". A pair
     * not in the map contributes the text "null" through string concatenation.
     */
    public String getSenhaBD(String idSistema) {
        // Refills the map on every call. The puts overwrite identical entries, so repeated calls
        // leave it unchanged.
        addDicionario();
        String dia = idSistema.substring(0, 2);
        String mes = idSistema.substring(2, 4);
        String ano = idSistema.substring(6, 8);
        String senha = dicionario.get(dia) + "@" + dicionario.get(mes) + "#2" + dicionario.get(ano);
        return senha;
    }

    /**
     * Maps each two-digit key "00" to "99" to one fixed word.
     */
    private void addDicionario() {
        dicionario.put("00", "Carro");
        dicionario.put("01", "Martelo");
        dicionario.put("02", "Queijo");
        dicionario.put("03", "Cachorro");
        dicionario.put("04", "Maca");
        dicionario.put("05", "Quadro");
        dicionario.put("06", "Girafa");
        dicionario.put("07", "Coelho");
        dicionario.put("08", "Bolha");
        dicionario.put("09", "Vela");
        dicionario.put("10", "Lobo");
        dicionario.put("11", "Urso");
        dicionario.put("12", "Carregador");
        dicionario.put("13", "Camelo");
        dicionario.put("14", "Barco");
        dicionario.put("15", "Faca");
        dicionario.put("16", "Caneca");
        dicionario.put("17", "Aguia");
        dicionario.put("18", "Tempero");
        dicionario.put("19", "Leao");
        dicionario.put("20", "Elefante");
        dicionario.put("21", "Calopsita");
        dicionario.put("22", "Avestruz");
        dicionario.put("23", "Onca");
        dicionario.put("24", "Agua");
        dicionario.put("25", "Cadeado");
        dicionario.put("26", "Pinguim");
        dicionario.put("27", "Alface");
        dicionario.put("28", "Coluna");
        dicionario.put("29", "Tenis");
        dicionario.put("30", "Vespa");
        dicionario.put("31", "Panela");
        dicionario.put("32", "Gaveta");
        dicionario.put("33", "Pavao");
        dicionario.put("34", "Arara");
        dicionario.put("35", "Galo");
        dicionario.put("36", "Morcego");
        dicionario.put("37", "Grampo");
        dicionario.put("38", "Interfone");
        dicionario.put("39", "Ema");
        dicionario.put("40", "Lince");
        dicionario.put("41", "Coqueteleira");
        dicionario.put("42", "Hipopotamo");
        dicionario.put("43", "Jaguar");
        dicionario.put("44", "Zebra");
        dicionario.put("45", "Capacete");
        dicionario.put("46", "Laranja");
        dicionario.put("47", "Foca");
        dicionario.put("48", "Cervo");
        dicionario.put("49", "Anel");
        dicionario.put("50", "Padaria");
        dicionario.put("51", "Morango");
        dicionario.put("52", "Cabo");
        dicionario.put("53", "Robalo");
        dicionario.put("54", "Siri");
        dicionario.put("55", "Mochila");
        dicionario.put("56", "Crocodilo");
        dicionario.put("57", "Limonada");
        dicionario.put("58", "Iguana");
        dicionario.put("59", "Pato");
        dicionario.put("60", "Esteira");
        dicionario.put("61", "Vestido");
        dicionario.put("62", "Duda");
        dicionario.put("63", "Pelicula");
        dicionario.put("64", "Tigre");
        dicionario.put("65", "Vermelho");
        dicionario.put("66", "Corvo");
        dicionario.put("67", "Lua");
        dicionario.put("68", "Vaca");
        dicionario.put("69", "Mickey");
        dicionario.put("70", "Cavalo");
        dicionario.put("71", "Mico");
        dicionario.put("72", "Coxinha");
        dicionario.put("73", "Unha");
        dicionario.put("74", "Papel");
        dicionario.put("75", "Supino");
        dicionario.put("76", "Extintor");
        dicionario.put("77", "Sapo");
        dicionario.put("78", "Toalha");
        dicionario.put("79", "Javali");
        dicionario.put("80", "Monstro");
        dicionario.put("81", "Jaqueta");
        dicionario.put("82", "Leopardo");
        dicionario.put("83", "Vassoura");
        dicionario.put("84", "Posterior");
        dicionario.put("85", "Chave");
        dicionario.put("86", "Shrek");
        dicionario.put("87", "Peixe");
        dicionario.put("88", "Coronel");
        dicionario.put("89", "Lontra");
        dicionario.put("90", "Borracharia");
        dicionario.put("91", "Viola");
        dicionario.put("92", "Teclado");
        dicionario.put("93", "Cotovelo");
        dicionario.put("94", "Egua");
        dicionario.put("95", "Gato");
        dicionario.put("96", "Caixa");
        dicionario.put("97", "Hidratante");
        dicionario.put("98", "Navio");
        dicionario.put("99", "Agachamento");
    }

}
