package com.elravo.mmandroid.data;

/**
 * Contract for storages that are initialised at startup. init may throw.
 */
public interface IStorages {
	/**
	 * Используется для инициализации, где иногда требуется заполнения файлов из БД и другие нестабилизированные опреации. 
	 */
	void init() throws Exception;
}
