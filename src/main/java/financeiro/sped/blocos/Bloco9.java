/*
 * Appends the closing block to the finished file text. It counts the lines of each register code
 * in order of first appearance, then adds one 9900 line per code, including the block's own codes.
 */
package financeiro.sped.blocos;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bloco 9 - controle e encerramento: 9900 com a quantidade de linhas de cada registro do arquivo
 * (na ordem em que aparecem), 9990 e 9999 com o total de linhas.
 */
public class Bloco9 {

    public String getInfSalvas(String arquivo) {
        Map<String, Integer> registros = new LinkedHashMap<>();
        int linhas = 0;
        for (String linha : arquivo.split("\n")) {
            if (linha.startsWith("|")) {
                // The code is the text between the first and second pipe. Lines that do not start
                // with a pipe are neither counted nor summarized.
                registros.merge(linha.substring(1, linha.indexOf('|', 1)), 1, Integer::sum);
                linhas++;
            }
        }
        registros.put("9001", 1);
        // At this point size includes 9001 but not 9900, 9990 or 9999, so +3 gives the final
        // number of 9900 lines. For example, three codes plus 9001 makes 4, so the result is 7.
        registros.put("9900", registros.size() + 3);
        registros.put("9990", 1);
        registros.put("9999", 1);
        StringBuilder bloco = new StringBuilder("|9001|0|\n");
        registros.forEach((reg, qtd) -> bloco.append("|9900|").append(reg).append('|').append(qtd).append("|\n"));
        // 9001 plus the 9900 lines plus 9990 and 9999.
        int linhasBloco9 = registros.get("9900") + 3;
        bloco.append("|9990|").append(linhasBloco9).append("|\n");
        bloco.append("|9999|").append(linhas + linhasBloco9).append("|\n");
        return arquivo + bloco;
    }
}
