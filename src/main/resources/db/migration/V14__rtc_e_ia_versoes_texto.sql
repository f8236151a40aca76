-- Versões gravadas como texto, como o código as grava: a versão mínima do pacote RTC ("1.4.2",
-- JdbcArmazenamentoPacoteRtc) e as versões do prompt e do sistema de cada execução do assistente (HistoricoJdbc).
ALTER TABLE tbl_pacote_rtc ALTER COLUMN versao_minima_aplicacao TYPE text;
ALTER TABLE tbl_ia_execucao ALTER COLUMN versao_prompt TYPE text, ALTER COLUMN versao_sistema TYPE text;
