/*
 * Calls the private tema method of ElvaVel through reflection on a throwaway database. The test
 * checks that color channels stored as text in inf_versao become Color values and a theme number
 * in the static fields of TemaAplicacao. Those four statics are saved first and restored in
 * finally.
 */
package br.com.elvavel.elvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import conexao.ConexaoBD;
import core.model.TemaAplicacao;

import financeiro.BancoDeTeste;

import java.awt.Color;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** A partida converte as cores antigas (inf_versao 16 a 18, 22 a 27) nas cores da frente de caixa. */
class ElvaVelTemaTest {

    @Test
    void coresAntigasViramVermelhoVerdeEAzulDaFrenteDeCaixa() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("tema_partida");
        Color destaque = TemaAplicacao.corDestaqueFrente;
        Color interno = TemaAplicacao.corInternoFrente;
        Color letra = TemaAplicacao.corLetra1Frente;
        int temaFrente = TemaAplicacao.temaFrenteCaixa;
        try {
            banco.usarNoPrograma();
            // Each row holds one channel as text. Ids 16 to 18 make the highlight color, 22 to 24
            // the inner color and 25 to 27 the text color. For example, 16, 17 and 18 with '10',
            // '120' and '200' give Color(10, 120, 200).
            banco.executar("insert into inf_versao (id_versao, informacao) values (16, '10'), (17, '120'), (18, '200'),"
                    + " (22, '30'), (23, '40'), (24, '50'), (25, '255'), (26, '128'), (27, '0')");
            Method tema = ElvaVel.class.getDeclaredMethod("tema", ConexaoBD.class);
            tema.setAccessible(true);
            try (ConexaoBD cx = new ConexaoBD()) {
                tema.invoke(new ElvaVel(), cx);
            }
            assertEquals(new Color(10, 120, 200), TemaAplicacao.corDestaqueFrente);
            assertEquals(new Color(30, 40, 50), TemaAplicacao.corInternoFrente);
            assertEquals(new Color(255, 128, 0), TemaAplicacao.corLetra1Frente);
            // The expected theme number is 7 once the old colors have been converted.
            assertEquals(7, TemaAplicacao.temaFrenteCaixa);
        } finally {
            TemaAplicacao.corDestaqueFrente = destaque;
            TemaAplicacao.corInternoFrente = interno;
            TemaAplicacao.corLetra1Frente = letra;
            TemaAplicacao.temaFrenteCaixa = temaFrente;
            banco.apagar();
        }
    }
}
