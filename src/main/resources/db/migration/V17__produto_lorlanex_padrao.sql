-- Produto que não é controlado (tipo LORLANEX 0, sem revisão da regra pendente), como o Novo
-- produto grava; a importação de produtos não informa essas colunas.
ALTER TABLE tbl_produto ALTER COLUMN tiposngpc SET DEFAULT 0;
ALTER TABLE tbl_produto ALTER COLUMN revisao_regra_lorlanex_pendente SET DEFAULT false;
