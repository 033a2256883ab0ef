package com.huawei.hadoop.datasight.security;

/**
 * Stand-in for the platform's pluggable password cipher interface (the maker's library is not
 * served). Only the members the project implements.
 */
public interface HadoopCrypto {
  String encrypt(String plainText, String key) throws Exception;

  String decrypt(String cipherText, String key) throws Exception;
}
