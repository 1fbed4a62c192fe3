/*
 * Reads the bundled GRS server configuration JSON through ResourceConfig and returns it as a
 * string.
 */
package unnamed;

public class GrsConfigLoader {
    /**
     * 读取SDK内置的grs_sdk_server_config.json文件，包括GRS服务器地址和查询路由。
     * 
     * @return 读取出的JSON字符串
     */
    public static String readServerConfig() {
        return ResourceConfig.readConfigFile("assets/grs_sdk_server_config.json");
    }
}
