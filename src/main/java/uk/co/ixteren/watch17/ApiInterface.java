/*
 * Declares the Retrofit calls: a GET returning an ApiJsonModel and a POST sending one as the JSON
 * body.
 */
package uk.co.ixteren.watch17;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiInterface {

    @GET("qg.php/")
    Call<ApiJsonModel> getPosts();

    @POST("/web/services/WATCH15")
    Call<ApiJsonModel> createPost(@Body ApiJsonModel apiJsonModel);

}
