/*
 * Looks up, saves, renames and removes nutrition records for products through
 * InformacaoNutricionalDao, and also does the label arithmetic used around them. Each public data
 * method opens its own connection and closes it when done, except the salvar overload that takes a
 * Connection. Saving runs in a fixed order: default and trim the name, bind the product id, derive
 * per-portion values from per-100 g/ml values, null out values flagged "Nao contem", validate,
 * then hand off to the DAO. The conversion, percentage and "alto em" helpers only read the model
 * and never touch the database.
 */
package cadastro.cadastroProduto.informacaoNutricional.service;

import cadastro.cadastroProduto.informacaoNutricional.dao.InformacaoNutricionalDao;
import cadastro.cadastroProduto.informacaoNutricional.model.InformacaoNutricionalModel;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * Keeps no per-instance state, so one instance can serve any number of calls; only the three
 * constants below are shared.
 */
public class InformacaoNutricionalService {
    /**
     * Inclusive upper bound for per-portion decimal nutrients: 9999.9 passes, 9999.91 fails.
     */
    private static final BigDecimal LIMITE_DECIMAL_MGV = new BigDecimal("9999.9");
    /**
     * Used as the divisor that turns a portion size into a per-100 factor, and as the multiplier
     * for percentages.
     */
    private static final BigDecimal CEM = new BigDecimal("100");
    /**
     * kcal-to-kJ factor; for example 250 kcal × 4.184 = 1046.000, which rounds to 1046.
     */
    private static final BigDecimal FATOR_KJ = new BigDecimal("4.184");

    public Optional<InformacaoNutricionalModel> buscarPorProduto(Integer idProduto) throws SQLException {
        // A null id returns empty without opening a connection.
        if (idProduto == null) return Optional.empty();
        // try-with-resources closes the connection after the DAO result is returned.
        try (Connection conexao = new ConexaoBD().conexao_2) {
            return new InformacaoNutricionalDao(conexao).buscarPorProduto(idProduto);
        }
    }

    public Optional<InformacaoNutricionalModel> buscarPorId(Integer idInfNutricional) throws SQLException {
        if (idInfNutricional == null) return Optional.empty();
        try (Connection conexao = new ConexaoBD().conexao_2) {
            return new InformacaoNutricionalDao(conexao).buscarPorId(idInfNutricional);
        }
    }

    public List<InformacaoNutricionalModel> listarFichasAtivas() throws SQLException {
        try (Connection conexao = new ConexaoBD().conexao_2) {
            return new InformacaoNutricionalDao(conexao).listarAtivas();
        }
    }

    /**
     * Wraps the overload below in one transaction: autocommit is turned off, both the DAO
     * exclusion and the save commit together, and any exception rolls back and is rethrown
     * unchanged before the connection closes.
     */
    public Integer salvar(Integer idProduto, InformacaoNutricionalModel informacao) throws Exception {
        try (Connection conexao = new ConexaoBD().conexao_2) {
            conexao.setAutoCommit(false);
            try {
                Integer id = salvar(conexao, idProduto, informacao);
                conexao.commit();
                return id;
            } catch (Exception e) {
                // Rolling back before the rethrow keeps nothing written through this connection
                // during the failed attempt.
                conexao.rollback();
                throw e;
            }
        }
    }

    /**
     * Runs inside the caller's connection and never commits or rolls back, so transaction handling
     * belongs to the caller. A null informacao means "remove this product's record" and returns
     * null instead of an id.
     */
    public Integer salvar(Connection conexao, Integer idProduto, InformacaoNutricionalModel informacao) throws Exception {
        if (idProduto == null) throw new Exception("Salve o produto antes de gravar a informacao nutricional.");
        InformacaoNutricionalDao dao = new InformacaoNutricionalDao(conexao);
        if (informacao == null) {
            dao.excluirPorProduto(idProduto);
            return null;
        }
        String nomeFicha = informacao.getNomeFicha();
        // A missing or blank name gets a default, so product 42 is saved as "Ficha nutricional
        // #42".
        if (nomeFicha == null || nomeFicha.isBlank()) {
            nomeFicha = "Ficha nutricional #" + idProduto;
        }
        // The name is trimmed before validation, so the 100-character limit applies to the trimmed
        // text.
        informacao.setNomeFicha(nomeFicha.trim());
        validarNomeFicha(informacao.getNomeFicha());
        informacao.setIdProduto(idProduto);
        // Order matters. prepararRdc429 fills per-portion values and clears the flags,
        // normalizarNaoContem then nulls values whose flag is still set, and validar checks the
        // result. Validating first would reject per-portion fields that are still null until they
        // are derived.
        prepararRdc429(informacao);
        normalizarNaoContem(informacao);
        validar(informacao);
        return dao.salvar(informacao, idProduto);
    }

    /**
     * No transaction is opened here, unlike salvar and removerFicha, so the deletion runs in
     * whatever commit mode the connection comes with.
     */
    public void excluir(Integer idProduto) throws SQLException {
        try (Connection conexao = new ConexaoBD().conexao_2) {
            new InformacaoNutricionalDao(conexao).excluirPorProduto(idProduto);
        }
    }

    public void renomearFicha(Integer idInfNutricional, String nomeFicha) throws Exception {
        if (idInfNutricional == null) throw new Exception("Selecione uma ficha nutricional para renomear.");
        // A null name becomes empty, so validarNomeFicha reports "Informe o nome" instead of
        // failing on trim.
        String nome = nomeFicha == null ? "" : nomeFicha.trim();
        validarNomeFicha(nome);
        try (Connection conexao = new ConexaoBD().conexao_2) {
            new InformacaoNutricionalDao(conexao).renomear(idInfNutricional, nome);
        }
    }

    public int quantidadeVinculos(Integer idInfNutricional) throws SQLException {
        // Returns 0 for a null id without querying.
        if (idInfNutricional == null) return 0;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            return new InformacaoNutricionalDao(conexao).quantidadeVinculos(idInfNutricional);
        }
    }

    public void removerFicha(Integer idInfNutricional) throws Exception {
        if (idInfNutricional == null) throw new Exception("Selecione uma ficha nutricional para remover.");
        try (Connection conexao = new ConexaoBD().conexao_2) {
            // Uses the same commit-or-rollback pattern as the single-argument salvar.
            conexao.setAutoCommit(false);
            try {
                new InformacaoNutricionalDao(conexao).remover(idInfNutricional);
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                throw e;
            }
        }
    }

    private void validarNomeFicha(String nomeFicha) throws Exception {
        // The blank check runs before the length check, so whitespace-only input always gets the
        // "Informe" message.
        if (nomeFicha == null || nomeFicha.isBlank()) {
            throw new Exception("Informe o nome da ficha nutricional.");
        }
        if (nomeFicha.length() > 100) {
            throw new Exception("O nome da ficha nutricional deve ter no maximo 100 caracteres.");
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the caller sees only the first
     * invalid field. Every range is inclusive at both ends.
     */
    public void validar(InformacaoNutricionalModel informacao) throws Exception {
        if (informacao == null) throw new Exception("Informe os dados nutricionais.");
        String observacao = informacao.getObservacao();
        if (observacao != null && observacao.length() > 100) {
            throw new Exception("A observacao nutricional deve ter no maximo 100 caracteres.");
        }
        validarInteiro("Quantidade da porcao", informacao.getQuantidadePorcao(), 1, 999999);
        // These codes are checked only by range here; atingiuLimite treats unidadeReferencia100 ==
        // 1 as liquid.
        validarInteiro("Unidade da porcao", informacao.getUnidadePorcao(), 0, 2);
        validarInteiro("Medida caseira", informacao.getMedidaCaseira(), 0, 999999);
        validarInteiro("Fracao da medida caseira", informacao.getFracaoMedidaCaseira(), 0, 5);
        validarInteiro("Descricao da medida caseira", informacao.getDescricaoMedidaCaseira(), 0, 26);
        validarInteiro("Referencia de 100 g/ml", informacao.getUnidadeReferencia100(), 0, 1);
        // Porcoes por embalagem may be null and has no upper bound; only negative values are
        // rejected.
        validarDecimalOpcional("Porcoes por embalagem", informacao.getPorcoesPorEmbalagem());
        String fracaoPersonalizada = informacao.getFracaoMedidaCaseiraPersonalizada();
        // The 20-character limit applies even when the custom fraction is not in use.
        if (fracaoPersonalizada != null && fracaoPersonalizada.length() > 20) {
            throw new Exception("A fracao personalizada deve ter no maximo 20 caracteres.");
        }
        if (informacao.isUsarFracaoPersonalizada() && (fracaoPersonalizada == null || fracaoPersonalizada.isBlank())) {
            throw new Exception("Informe a fracao personalizada da medida caseira.");
        }
        // The blank check above guarantees a non-null string here whenever the flag is set. The
        // pattern takes a 1–3 digit numerator, optional spaces around the slash, and a 1–3 digit
        // denominator that does not start with 0: "1/2" and "3 / 4" pass, while "1/0" and "1/05"
        // fail.
        if (informacao.isUsarFracaoPersonalizada() && !fracaoPersonalizada.matches("\\d{1,3}\\s*/\\s*[1-9]\\d{0,2}")) {
            throw new Exception("A fracao personalizada deve seguir o formato numerador/denominador.");
        }
        // Each nutrient is either flagged "Nao contem", which skips its check, or must be present
        // and in range: energy as an integer from 0 to 999999, the others from 0 to 9999.9.
        validarInteiroNutricional("Valor energetico", informacao.isNaoContemValorEnergetico(), informacao.getValorEnergetico());
        validarDecimalNutricional("Carboidrato", informacao.isNaoContemCarboidrato(), informacao.getCarboidrato());
        validarDecimalNutricional("Proteina", informacao.isNaoContemProteina(), informacao.getProteina());
        validarDecimalNutricional("Gordura total", informacao.isNaoContemGorduraTotal(), informacao.getGorduraTotal());
        validarDecimalNutricional("Gordura saturada", informacao.isNaoContemGorduraSaturada(), informacao.getGorduraSaturada());
        validarDecimalNutricional("Gordura trans", informacao.isNaoContemGorduraTrans(), informacao.getGorduraTrans());
        validarDecimalNutricional("Fibra alimentar", informacao.isNaoContemFibraAlimentar(), informacao.getFibraAlimentar());
        validarDecimalNutricional("Sodio", informacao.isNaoContemSodio(), informacao.getSodio());
        // The per-100 block is checked only when at least one per-100 field is filled. In that
        // case all twelve become mandatory, because validarDecimalRdc429 rejects null.
        if (possuiDadosRdc429(informacao)) {
            validarInteiro("Valor energetico por 100 g/ml", informacao.getValorEnergetico100(), 0, 999999);
            validarDecimalRdc429("Carboidrato por 100 g/ml", informacao.getCarboidrato100());
            validarDecimalRdc429("Acucares totais por 100 g/ml", informacao.getAcucaresTotais100());
            validarDecimalRdc429("Acucares adicionados por 100 g/ml", informacao.getAcucaresAdicionados100());
            validarDecimalRdc429("Lactose por 100 g/ml", informacao.getLactose100());
            validarDecimalRdc429("Galactose por 100 g/ml", informacao.getGalactose100());
            validarDecimalRdc429("Proteina por 100 g/ml", informacao.getProteina100());
            validarDecimalRdc429("Gordura total por 100 g/ml", informacao.getGorduraTotal100());
            validarDecimalRdc429("Gordura saturada por 100 g/ml", informacao.getGorduraSaturada100());
            validarDecimalRdc429("Gordura trans por 100 g/ml", informacao.getGorduraTrans100());
            validarDecimalRdc429("Fibra alimentar por 100 g/ml", informacao.getFibraAlimentar100());
            validarDecimalRdc429("Sodio por 100 g/ml", informacao.getSodio100());
        }
    }

    /**
     * Always trims the custom fraction. Derivation then runs only when some per-100 value and a
     * portion size both exist, and it overwrites every per-portion field, with null wherever the
     * per-100 value is null.
     */
    public void prepararRdc429(InformacaoNutricionalModel informacao) {
        if (informacao == null) return;
        String fracao = informacao.getFracaoMedidaCaseiraPersonalizada();
        informacao.setFracaoMedidaCaseiraPersonalizada(fracao == null ? null : fracao.trim());
        if (!possuiDadosRdc429(informacao) || informacao.getQuantidadePorcao() == null) return;
        // Valores por porcao derivados dos valores por 100 g/ml
        BigDecimal fator = BigDecimal.valueOf(informacao.getQuantidadePorcao()).divide(CEM, 6, RoundingMode.HALF_UP);
        informacao.setValorEnergetico(multiplicar(informacao.getValorEnergetico100(), fator));
        informacao.setCarboidrato(multiplicar(informacao.getCarboidrato100(), fator));
        informacao.setAcucaresTotais(multiplicar(informacao.getAcucaresTotais100(), fator));
        informacao.setAcucaresAdicionados(multiplicar(informacao.getAcucaresAdicionados100(), fator));
        informacao.setLactose(multiplicar(informacao.getLactose100(), fator));
        informacao.setGalactose(multiplicar(informacao.getGalactose100(), fator));
        informacao.setProteina(multiplicar(informacao.getProteina100(), fator));
        informacao.setGorduraTotal(multiplicar(informacao.getGorduraTotal100(), fator));
        informacao.setGorduraSaturada(multiplicar(informacao.getGorduraSaturada100(), fator));
        informacao.setGorduraTrans(multiplicar(informacao.getGorduraTrans100(), fator));
        informacao.setFibraAlimentar(multiplicar(informacao.getFibraAlimentar100(), fator));
        informacao.setSodio(multiplicar(informacao.getSodio100(), fator));
        // The flags are cleared because the values now come from the per-100 data; otherwise
        // normalizarNaoContem would wipe the derived numbers.
        informacao.setNaoContemValorEnergetico(false);
        informacao.setNaoContemCarboidrato(false);
        informacao.setNaoContemProteina(false);
        informacao.setNaoContemGorduraTotal(false);
        informacao.setNaoContemGorduraSaturada(false);
        informacao.setNaoContemGorduraTrans(false);
        informacao.setNaoContemFibraAlimentar(false);
        informacao.setNaoContemSodio(false);
    }

    public int calcularValorEnergeticoKj(Integer valorEnergeticoKcal) {
        // A null input yields 0 instead of throwing.
        if (valorEnergeticoKcal == null) return 0;
        return BigDecimal.valueOf(valorEnergeticoKcal).multiply(FATOR_KJ).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    public int calcularPercentualValorDiario(BigDecimal valor, BigDecimal valorDiario) {
        // Rounds to a whole percent, HALF_UP: 3.75 against a daily value of 300 is 1.25, which
        // gives 1. A zero daily value returns 0, avoiding division by zero.
        if (valor == null || valorDiario == null || valorDiario.signum() == 0) return 0;
        return valor.multiply(CEM).divide(valorDiario, 0, RoundingMode.HALF_UP).intValue();
    }

    public boolean altoEmAcucarAdicionado(InformacaoNutricionalModel informacao) {
        // Thresholds are per 100 g/ml: 15 for solids and 7.5 for liquids, and reaching the
        // threshold counts as high. The same pattern applies below with saturated fat at 6/3 and
        // sodium at 600/300.
        return atingiuLimite(informacao, informacao == null ? null : informacao.getAcucaresAdicionados100(), "15", "7.5");
    }

    public boolean altoEmGorduraSaturada(InformacaoNutricionalModel informacao) {
        return atingiuLimite(informacao, informacao == null ? null : informacao.getGorduraSaturada100(), "6", "3");
    }

    public boolean altoEmSodio(InformacaoNutricionalModel informacao) {
        return atingiuLimite(informacao, informacao == null ? null : informacao.getSodio100(), "600", "300");
    }

    private boolean possuiDadosRdc429(InformacaoNutricionalModel informacao) {
        // True when any of the twelve per-100 fields is non-null. The model itself must not be
        // null.
        return informacao.getValorEnergetico100() != null || informacao.getCarboidrato100() != null
                || informacao.getAcucaresTotais100() != null || informacao.getAcucaresAdicionados100() != null
                || informacao.getLactose100() != null || informacao.getGalactose100() != null
                || informacao.getProteina100() != null || informacao.getGorduraTotal100() != null
                || informacao.getGorduraSaturada100() != null || informacao.getGorduraTrans100() != null
                || informacao.getFibraAlimentar100() != null || informacao.getSodio100() != null;
    }

    private BigDecimal multiplicar(BigDecimal valor, BigDecimal fator) {
        // Rounds to three decimals, HALF_UP: 12.5 × 0.300000 gives 3.750.
        return valor == null ? null : valor.multiply(fator).setScale(3, RoundingMode.HALF_UP);
    }

    private Integer multiplicar(Integer valor, BigDecimal fator) {
        // Rounds to a whole number, with halves rounding up: 5 × 0.300000 = 1.5 becomes 2.
        return valor == null ? null : BigDecimal.valueOf(valor).multiply(fator).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    // Referencia 1 = liquido (ml); demais = solido (g)
    private boolean atingiuLimite(InformacaoNutricionalModel informacao, BigDecimal valor, String limiteSolido, String limiteLiquido) {
        // A null model or value is never "high".
        if (informacao == null || valor == null) return false;
        // A null reference, or any code other than 1, uses the solid limit. Sodium 300 is high
        // with reference 1, but not with reference 0, since 300 < 600.
        BigDecimal limite = informacao.getUnidadeReferencia100() != null && informacao.getUnidadeReferencia100() == 1
                ? new BigDecimal(limiteLiquido)
                : new BigDecimal(limiteSolido);
        return valor.compareTo(limite) >= 0;
    }

    private void normalizarNaoContem(InformacaoNutricionalModel informacao) {
        // Also trims observacao, so validar's 100-character check sees the trimmed text.
        informacao.setObservacao(informacao.getObservacao() == null ? null : informacao.getObservacao().trim());
        if (informacao.isNaoContemValorEnergetico()) informacao.setValorEnergetico(null);
        if (informacao.isNaoContemCarboidrato()) informacao.setCarboidrato(null);
        if (informacao.isNaoContemProteina()) informacao.setProteina(null);
        if (informacao.isNaoContemGorduraTotal()) informacao.setGorduraTotal(null);
        if (informacao.isNaoContemGorduraSaturada()) informacao.setGorduraSaturada(null);
        if (informacao.isNaoContemGorduraTrans()) informacao.setGorduraTrans(null);
        if (informacao.isNaoContemFibraAlimentar()) informacao.setFibraAlimentar(null);
        if (informacao.isNaoContemSodio()) informacao.setSodio(null);
    }

    private void validarInteiro(String campo, Integer valor, int minimo, int maximo) throws Exception {
        // Null fails too, so every field checked this way is mandatory.
        if (valor == null || valor < minimo || valor > maximo) {
            throw new Exception(campo + " deve estar entre " + minimo + " e " + maximo + ".");
        }
    }

    private void validarInteiroNutricional(String campo, boolean naoContem, Integer valor) throws Exception {
        // The flag skips the check entirely; normalizarNaoContem has already nulled the value on
        // the salvar path.
        if (naoContem) return;
        validarInteiro(campo, valor, 0, 999999);
    }

    private void validarDecimalNutricional(String campo, boolean naoContem, BigDecimal valor) throws Exception {
        if (naoContem) return;
        // A null value is rejected unless the nutrient is flagged "Nao contem"; the bound matches
        // LIMITE_DECIMAL_MGV.
        if (valor == null || valor.signum() < 0 || valor.compareTo(LIMITE_DECIMAL_MGV) > 0) {
            throw new Exception(campo + " deve estar entre 0 e 9999,9 ou ser marcado como Nao contem.");
        }
    }

    private void validarDecimalOpcional(String campo, BigDecimal valor) throws Exception {
        if (valor == null) return;
        if (valor.signum() < 0) {
            throw new Exception(campo + " nao pode ser negativo.");
        }
    }

    private void validarDecimalRdc429(String campo, BigDecimal valor) throws Exception {
        // Null is rejected, and the range is 0 to 999999.999 inclusive, far wider than the
        // per-portion limit.
        if (valor == null || valor.signum() < 0 || valor.compareTo(new BigDecimal("999999.999")) > 0) {
            throw new Exception(campo + " deve estar entre 0 e 999999,999.");
        }
    }
}
