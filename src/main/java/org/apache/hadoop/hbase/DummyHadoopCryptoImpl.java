/*
 * Implements HadoopCrypto by string joining: encrypt returns the text, then the key, then a fixed
 * three-character suffix, skipping a null text or key, and decrypt deletes the key's occurrences
 * and the last three characters, recovering any text that does not contain the key.
 */
package org.apache.hadoop.hbase;

import com.huawei.hadoop.datasight.security.HadoopCrypto;

class DummyHadoopCryptoImpl implements HadoopCrypto {
  @Override
  public String encrypt(String plainText, String key) throws Exception{
    StringBuffer buffer = getBaseText(plainText, key);
    buffer.append("ABC");
    return buffer.toString();
  }

  private StringBuffer getBaseText(String plainText, String key) {
    StringBuffer buffer = new StringBuffer("");
    if (plainText != null) {
      buffer.append(plainText);
    }
    if (key != null) {
      buffer.append(key);
    }
    return buffer;
  }

  @Override
  public String decrypt(String cipherText, String key) throws Exception{
    if(key!=null) {
      cipherText = cipherText.replace(key, "");
    }
    return cipherText.substring(0, cipherText.length() - 3);
  }
  
}
