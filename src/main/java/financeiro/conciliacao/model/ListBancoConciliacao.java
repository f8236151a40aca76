/*
 * Reads every row of conc_banco, ordered by banco name, into a list of Banco value objects.
 * getList builds a fresh list on each call and stores it in the field before returning it. Any
 * exception is only printed to standard error, so the caller receives whatever rows were read
 * before the failure, possibly none.
 */
package financeiro.conciliacao.model;

import conexao.ConexaoBD;

import java.util.ArrayList;

public class ListBancoConciliacao {
    private ArrayList<Banco> listaBanco;

    public ArrayList<Banco> getList(){
        listaBanco = new ArrayList<>();
        // try-with-resources closes ConexaoBD. The loop reads the query result from cx.rs after
        // codSQL runs.
        try (ConexaoBD cx = new ConexaoBD()){
            cx.codSQL("select * from conc_banco order by banco asc");
            while (cx.rs.next()){
                listaBanco.add(
                        new Banco(
                                cx.rs.getString("cod_banco"),
                                cx.rs.getString("banco"),
                                cx.rs.getString("agencia"),
                                cx.rs.getString("conta"),
                                cx.rs.getString("tipo"),
                                cx.rs.getBoolean("status"),
                                cx.rs.getInt("id_banco")
                        )
                );
            }
        }catch (Exception ex){
            System.err.println(ex.getMessage());
        }
        return listaBanco;
    }

    /**
     * A non-static inner class, so each Banco is tied to an enclosing ListBancoConciliacao
     * instance. Its fields are set once in the constructor and only read afterwards.
     */
    public class Banco{
        private String codBanco;
        private String banco;
        private String agencia;
        private String conta;
        private String tipo;
        private boolean status;

        /**
         * Holds the id_banco column, the key that InformacaoBanco joins conc_movimentacao on.
         */
        private int id;

        public Banco(String codBanco, String banco, String agencia, String conta, String tipo, boolean status, int id) {
            this.codBanco = codBanco;
            this.banco = banco;
            this.agencia = agencia;
            this.conta = conta;
            this.tipo = tipo;
            this.status = status;
            this.id = id;
        }

        public String getTipo() {
            return tipo;
        }

        public boolean isStatus() {
            return status;
        }

        public String getCodBanco() {
            return codBanco;
        }

        public String getBanco() {
            return banco;
        }

        public String getAgencia() {
            return agencia;
        }

        public String getConta() {
            return conta;
        }

        public int getId() {
            return id;
        }
    }
}
