// glasskit
